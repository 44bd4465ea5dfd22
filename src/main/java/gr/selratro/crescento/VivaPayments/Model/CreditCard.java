/*
 * Mutable card holder filled field by field in the payment fragment's pay() and passed to the card
 * token request.
 */
package gr.selratro.crescento.VivaPayments.Model;

/**
 * Card record with no constructor; fields stay null or 0 until assigned.
 */
public class CreditCard {
    
    public int id;
    public String title;
    public String number;
    public String owner;
    public String expiredDate;
    public int CVC;

}
