/*
 * Array adapter whose filter keeps the items whose text contains every whitespace-separated word
 * of the query, in any order and ignoring case. The full list is kept aside. On each filter pass
 * the adapter's visible items are rebuilt from it, so narrowing and then widening the query never
 * loses items.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ContainsFilterArrayAdapter<T> extends ArrayAdapter<T> {

    private final Filter mFilter;
    /**
     * Full set of items, backed by the constructor's array; filtering reads it and never changes
     * it.
     */
    private final List<T> mValues;

    public ContainsFilterArrayAdapter(Context context, int resourceId, int textViewId, T[] values) {

        super(context, resourceId, textViewId);

        mValues = Arrays.asList(values);

        // Notifications are turned off while adding, so listeners get one change event instead of
        // one per item.
        setNotifyOnChange(false);
        for (T value : mValues) {
            add(value);
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();

        mFilter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Clears and refills the visible items; a null result leaves the list empty.
                setNotifyOnChange(false);
                clear();
                if (filterResults != null) {
                    for (T item : (List<T>) filterResults.values) {
                        add(item);
                    }
                }
                setNotifyOnChange(true);
                notifyDataSetChanged();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence query) {

                FilterResults results = new FilterResults();

                // A null or empty query restores every original item.
                if (query == null || query.length() == 0) {
                    results.values = mValues;
                    results.count = mValues.size();
                } else {

                    List<T> filteredStrings = new ArrayList<>();

                    // Example: "Via Roma" becomes ["via", "roma"] and matches "Roma, Via
                    // Nazionale". A leading space adds an empty word, which every string contains,
                    // so it has no effect.
                    String[] querySplit = query.toString().toLowerCase(Locale.getDefault()).split("\\s+");
                    int lengthValid = querySplit.length;

                    for (T t : mValues) {

                        String s = t.toString().toLowerCase(Locale.getDefault());

                        boolean all = true;
                        // Stops at the first word that is missing.
                        for (int i = 0; all && i < lengthValid; i++) {
                            all = s.contains(querySplit[i]);
                        }

                        if (all) {
                            filteredStrings.add(t);
                        }

                    }

                    results.values = filteredStrings;
                    results.count = filteredStrings.size();

                }

                return results;

            }

        };

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

}
