/*
 * List adapter with text search that keeps the full element list and can optionally pin a null
 * option at the top. The constructor fills the adapter with the null option and then every
 * element. The filter, built once, matches elements case-insensitively on their toString on a
 * worker thread, and publishResults rebuilds the shown items with the null option first.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SearchListArrayAdapter<T> extends ArrayAdapter<T>
{
	
	////// VARIABILI DI ISTANZA //////
	
	private final ArrayList<T> mValues;
	private final T mNullValue;
	// One filter for the adapter, so a newer query replaces a pending one instead of racing it.
	private Filter mFilter;
	
	
	
	public SearchListArrayAdapter(Context context, int textViewResourceId, T[] elements, T nullValue)
	{
		super(context, textViewResourceId, R.id.activity_search_list_item_name);
		
		// mValues is the unfiltered master list that every filter pass searches, however the
		// visible items have changed.
		mValues = elements == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(elements));
		mNullValue = nullValue;
		
		// add the null option first, then the elements
		
		setNotifyOnChange(false);
		
		if(nullValue != null)
			add(nullValue);
		
		for(T element : mValues)
			add(element);
		
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}
	
	@Override
	public int getPosition(T item)
	{
		// The search uses equals over the visible items, including the null option, and returns -1
		// if the item is not currently shown.
		for(int i=0; i<getCount(); ++i)
			if(getItem(i).equals(item))
				return i;
	    
	    return -1;
	}
	
	@Override
	public Filter getFilter()
	{
		if(mFilter == null) mFilter = new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults result = new FilterResults();
				
				// A null or empty query returns the full master list.
				if(constraint != null && constraint.length() != 0)
				{
					ArrayList<T> filteredList = new ArrayList<T>();
					
					// Matching is a substring test in the default locale, so "mil" matches
					// "Milano".
					String filterString = constraint.toString().toLowerCase(Locale.getDefault());
					String elementToString = null;
					
					for(T value : mValues)
					{
						elementToString = value.toString().toLowerCase(Locale.getDefault());
						if(elementToString.contains(filterString))
							filteredList.add(value);
					}
					
					result.values = filteredList;
					result.count = filteredList.size();
				}
				else
				{
					result.values = mValues;
					result.count = mValues.size();
				}
				
				return result;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Notification is paused while clearing and adding so the list refreshes once at
				// the end instead of after each change.
				setNotifyOnChange(false);
				
				clear();
				
				// The null option is put back on top of every result, even when no element
				// matches.
				if(mNullValue != null)
					add(mNullValue);
				
				if(results != null)
					for(T value : (List<T>)results.values)
						add(value);
				
				setNotifyOnChange(true);
				notifyDataSetChanged();
			}
		};
		return mFilter;
	}
}
