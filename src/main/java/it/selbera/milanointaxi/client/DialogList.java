/*
 * Dialog that shows an ArrayAdapter in a list and reports the tapped item to a listener, then
 * closes unless told not to. The array constructors build the adapter through BuildAdapter, which
 * can put an extra first row ahead of the items. All constructors end in the adapter constructor,
 * which scrolls to the current item.
 */
package it.selbera.milanointaxi.client;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("UnusedDeclaration")
public class DialogList<T>
        extends Dialog {

    public interface OnDialogListSetListener<T> {
        void onSet(T item);
    }

    /**
     * True unless setAutoDismiss(false) is called; decides whether a tap closes the dialog.
     */
    private boolean mAutoDismiss = true;

    private final ListView mListView;
    private final OnDialogListSetListener<T> mSetListener;

    public DialogList(Context context, String title, T currentItem, ArrayAdapter<T> adapter, OnDialogListSetListener<T> setListener) {

        super(context, R.style.App_Dialog);

        setContentView(R.layout.dialog_list);

        mSetListener = setListener;

        mListView = (ListView) findViewById(R.id.dialog_list_listview);

        this.setTitle(title);

        TextView titleTextView = (TextView) findViewById(R.id.dialog_list_title);
        titleTextView.setText(title);

        // The listener field is initialized before this constructor body runs, so it is already
        // set here.
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setAdapter(adapter);

        if (currentItem != null) {
            // Example: items {"A", "B"} with first row "Any" give rows Any, A, B, so a current
            // item "B" is at position 2.
            int position = adapter.getPosition(currentItem);
            if (position == -1) {
                // A current item that is not in the adapter is rejected; null means no row is
                // preselected.
                throw new IllegalArgumentException();
            } else {
                mListView.setSelection(position);
            }
        }

    }

    public DialogList(Context context, String title, T currentItem, T[] items, OnDialogListSetListener<T> setListener) {
        this(context, title, currentItem, items, setListener, null, R.layout.dialog_list_item);
    }

    public DialogList(Context context, String title, T currentItem, T[] items, OnDialogListSetListener<T> setListener, T firstItem) {
        this(context, title, currentItem, items, setListener, firstItem, R.layout.dialog_list_item);
    }

    private static <T> ArrayAdapter<T> BuildAdapter(Context context, T[] items, T firstItem, int row_resource) {
        ArrayAdapter<T> adapter;
        if (firstItem == null) {
            adapter = new DialogListArrayAdapter<>(context, row_resource, items);
        } else {
            ArrayList<T> newItems = new ArrayList<>(Arrays.asList(items));
            // The extra row goes in at index 0 ahead of a copy of the items; the caller's array is
            // left unchanged.
            newItems.add(0, firstItem);
            adapter = new DialogListArrayAdapter<>(context, row_resource, newItems);
        }

        return adapter;

    }

    public DialogList(Context context, String title, T currentItem, T[] items, OnDialogListSetListener<T> setListener, T firstItem, int row_resource) {
        this(
                context,
                title,
                currentItem,
                BuildAdapter(context, items, firstItem, row_resource),
                setListener
        );
    }

    public void setAutoDismiss(boolean value) {
        mAutoDismiss = value;
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item from the list's own adapter, the one set in the constructor.
            ArrayAdapter<T> adapter = (ArrayAdapter<T>) parent.getAdapter();
            T item = adapter.getItem(position);
            parent.setSelection(position);
            mSetListener.onSet(item);
            // With auto-dismiss off the dialog stays open, so the user can tap more than once.
            if (mAutoDismiss)
                dismiss();
        }
    };

    /**
     * Adapter that puts each item's text in the dialog_list_item_name view of the row layout.
     */
    public static class DialogListArrayAdapter<T> extends ArrayAdapter<T> {
        public DialogListArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, R.id.dialog_list_item_name, objects);
        }

        public DialogListArrayAdapter(Context context, int resource, ArrayList<T> objects) {
            super(context, resource, R.id.dialog_list_item_name, objects);
        }

        /**
         * Finds an item by equals, scanning from the top, and returns the first match or -1.
         */
        @Override
        public int getPosition(T item) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).equals(item)) {
                    return i;
                }
            }
            return -1;
        }

    }

}
