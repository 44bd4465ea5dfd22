/*
 * A flat copy of a store's id, address, email and three tagged phone numbers, taken field by field
 * from a CMStore.
 */
package gr.selratro.crescento.CMLists;

import gr.selratro.crescento.CMSQLite.CMStore;

/**
 * Row model copied from a CMStore. id is an int, because MainActivity.findUs reads the findus tag
 * back as an Integer.
 */
public class ListStoreItem {

    public int id;
    public String address, email, phone1_tag, phone1, phone2_tag, phone2, phone3_tag, phone3;

    /**
     * store must be non-null; every field is overwritten on each call.
     */
    public void parseCMStore(CMStore store) {

        this.id = store.id;
        this.address = store.address;
        this.email = store.email;
        this.phone1_tag = store.phone1_tag;
        this.phone1 = store.phone1;
        this.phone2_tag = store.phone2_tag;
        this.phone2 = store.phone2;
        this.phone3_tag = store.phone3_tag;
        this.phone3 = store.phone3;
    }
}
