/*
 * Response holder; the payment fragment reads only OrderCode, keeping it for the transaction body.
 */
package gr.selratro.crescento.VivaPayments.ResponseDTOs;

/**
 * The gateway's answer to the orders call. ErrorCode 0 means the order was created.
 */
public class NewOrderDTO {

    public long OrderCode;
    public int ErrorCode;
    public String ErrorText;

}
