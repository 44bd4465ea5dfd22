/*
 * Holds the item and gift slots of an offer set in one cart line and writes them to a Parcel
 * together with the offer. Each slot in detailedOrders is written behind a presence flag, so empty
 * slots come back as null at the same positions. The offer travels as a Gson JSON string rather
 * than as a Parcelable. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package gr.selratro.crescento;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import gr.selratro.crescento.CMSQLite.CMOffer;

/**
 * An offer set held by one cart line: a slot per item and gift (null while a slot is empty), the
 * offer, and the text and prices shown for it. Each set gets its own id when it is made, above
 * the range of offer ids that type 7 lines use.
 */
public class DetailedOrderSet implements Parcelable {

    /**
     * Shared by all instances and atomic, so sets made on different threads never draw the same
     * id.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1000001);

    public ArrayList<DetailedOrder> detailedOrders;
    public int id;
    public String title;
    public String description;
    public String products;
    public CMOffer offer;
    /**
     * These start empty rather than null, so code that reads their length needs no null check.
     */
    public double[] prices = new double[0];
    public String[] items = new String[0];
    public String[] gifts = new String[0];

    public DetailedOrderSet() {
        id = nextId.getAndIncrement();
    }

    public DetailedOrderSet(ArrayList<DetailedOrder> detailedOrders) {
        // Calls this() first, so the set draws its id before the list is attached.
        this();
        this.detailedOrders = detailedOrders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        // detailedOrders must not be null here, or size() throws.
        out.writeInt(detailedOrders.size());
        for (DetailedOrder order : detailedOrders) {
            // A flag of 0 marks an empty slot, which comes back as null.
            out.writeInt(order == null ? 0 : 1);
            if (order != null)
                order.writeToParcel(out, flags);
        }
        out.writeString(title);
        out.writeString(description);
        out.writeString(products);
        // A null offer is written as a null string, and the reader then skips Gson.
        out.writeString(offer == null ? null : new Gson().toJson(offer));
        out.writeDoubleArray(prices);
        out.writeStringArray(items);
        out.writeStringArray(gifts);
    }

    private DetailedOrderSet(Parcel in) {
        id = in.readInt();
        int size = in.readInt();
        detailedOrders = new ArrayList<>();
        for (int i = 0; i < size; i++)
            detailedOrders.add(in.readInt() == 1 ? DetailedOrder.CREATOR.createFromParcel(in) : null);
        title = in.readString();
        description = in.readString();
        products = in.readString();
        String offer_json = in.readString();
        if (offer_json != null)
            offer = new Gson().fromJson(offer_json, CMOffer.class);
        // Arrays are read back in the order they were written: prices, then items, then gifts.
        prices = in.createDoubleArray();
        items = in.createStringArray();
        gifts = in.createStringArray();
    }

    public static final Parcelable.Creator<DetailedOrderSet> CREATOR = new Parcelable.Creator<DetailedOrderSet>() {
        public DetailedOrderSet createFromParcel(Parcel in) {
            return new DetailedOrderSet(in);
        }

        public DetailedOrderSet[] newArray(int size) {
            return new DetailedOrderSet[size];
        }
    };
}
