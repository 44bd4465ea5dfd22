/*
 * Holds one offer row, copied from a CMOffer. Its description takes the offer's short description,
 * and viewinactive is copied as is.
 */
package gr.selratro.crescento.CMLists;

import gr.selratro.crescento.CMSQLite.CMOffer;

public class ListOfferItem {

    public int id;
    public String title, description, photo;
    public int viewinactive;

    public void parseCMOffer(CMOffer cmoffer) {

        this.id = cmoffer.id;
        this.title = cmoffer.title;
        this.description = cmoffer.short_description;
        this.photo = cmoffer.photo;
        this.viewinactive = cmoffer.viewinactive;
    }
}
