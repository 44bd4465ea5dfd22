/*
 * Plain holder with public fields: a title and the SelectGift fragment that owns the row, while
 * SelectedItem pairs a picked title with its count.
 */
package gr.selratro.crescento;

/**
 * Counter row of a gift list. The row keeps its SelectedItem as its tag and this adapter under
 * R.id.item_row; SelectGift reads both.
 */
public class IntegerAdapter {

    public String title;
    public SelectGift parentFragment;

    /**
     * The title of the picked product and how many of it were picked.
     */
    public static class SelectedItem {
        public String title;
        public int quantity;
    }
}
