/*
 * Public fields set one by one before the transaction request. The body nests the token under
 * these field names, so renaming a field changes the key that is sent.
 */
package gr.selratro.crescento.VivaPayments.Model;

import gr.selratro.crescento.VivaPayments.ResponseDTOs.CardTokenDTO;

/**
 * Body of the gateway's Transactions call: the gateway order to pay, its source code and the
 * card token, nested as {"CreditCard":{"Token":...}}.
 */
public class Transaction {

    public long OrderCode;
    public String SourceCode;
    public CardTokenDTO CreditCard;

}
