/*
 * Response holder whose TransactionId goes into the shop order when the transaction call reports
 * success.
 */
package gr.selratro.crescento.VivaPayments.ResponseDTOs;

/**
 * The gateway's answer to the Transactions call. Only Success true means the card was charged.
 */
public class SuccessfulPaymentDTO {

    public boolean Success;
    public String TransactionId;
    public String ErrorText;

}
