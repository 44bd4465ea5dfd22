/*
 * Filled from the cards response and reused unchanged as the nested CreditCard of a Transaction.
 */
package gr.selratro.crescento.VivaPayments.ResponseDTOs;

/**
 * The gateway's answer to the cards call: the token that stands for the card in the transaction.
 */
public class CardTokenDTO {

    public String Token;

}
