/*
 * Lists the radio taxi entries handed in through the "extra" intent parcelable, lets the user
 * narrow them with the toolbar search box, and opens the phone dialer for a tapped entry. onCreate
 * builds a RadioTaxiArrayAdapter over the received array. The search view's text changes drive
 * that adapter's Filter. The Filter always works from the adapter's private full copy of the
 * entries and swaps in the subset the list shows. The item click listener then reads from that
 * shown subset.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import it.selbera.milanointaxi.client.api.RadioTaxi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityRadioTaxi extends ActivityMilanoInTaxi {
	private ExtraActivityRadioTaxi mExtra;
	private ListView mListView;
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the adapter's currently shown (possibly filtered) items, so the
			// tapped row maps to the right entry even after a search.
			RadioTaxi item = ((RadioTaxiArrayAdapter)parent.getAdapter()).getItem(position);
			parent.setSelection(position);
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			callIntent.setData(Uri.parse("tel:" + item.Number));
			startActivity(callIntent);
		}
	};

	/**
	 * Parcelable wrapper that carries the taxi array through the intent under the "extra" key.
	 */
	public static class ExtraActivityRadioTaxi implements Parcelable {
		public RadioTaxi[] RadioTaxi;

		@SuppressWarnings("unused")
		public ExtraActivityRadioTaxi() {
		}

		public ExtraActivityRadioTaxi(RadioTaxi[] taxis) {
			RadioTaxi = taxis;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// a length of -1 marks a null array
			int len = RadioTaxi == null ? -1 : RadioTaxi.length;
			// For example, a null array writes only -1, an empty array writes only 0, and three
			// entries write 3 followed by the typed array.
			dest.writeInt(len);
			if (len > 0)
				dest.writeTypedArray(RadioTaxi, 0);
		}

		public static final Parcelable.Creator<ExtraActivityRadioTaxi> CREATOR = new Parcelable.Creator<ExtraActivityRadioTaxi>() {
			@Override
			public ExtraActivityRadioTaxi createFromParcel(Parcel source) {
				return new ExtraActivityRadioTaxi(source);
			}

			@Override
			public ExtraActivityRadioTaxi[] newArray(int size) {
				return new ExtraActivityRadioTaxi[size];
			}
		};

		/**
		 * Reads back in the same order writeToParcel wrote. A length of 0 gives an empty array
		 * rather than null, so null and empty stay distinct.
		 */
		private ExtraActivityRadioTaxi(Parcel in) {
			int len = in.readInt();
			RadioTaxi = len == -1 ? null : new RadioTaxi[len];
			if (len > 0)
				in.readTypedArray(RadioTaxi, it.selbera.milanointaxi.client.api.RadioTaxi.CREATOR);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mExtra = getIntent().getParcelableExtra("extra");
		// Without the extra there is nothing to list, so the activity closes before any layout is
		// set.
		if (mExtra == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_search_list);
		setTitle(R.string.activity_title);

		TextView textview = (TextView) findViewById(R.id.activity_search_title);
		textview.setText(R.string.activity_radiotaxi_title);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

		mListView = (ListView) findViewById(R.id.activity_search_list_listview);
		mListView.setOnItemClickListener(mOnItemClickListener);

		// Rows are inflated by the adapter's own getView from the list-item layout, which
		// overrides the default row handling.
		RadioTaxiArrayAdapter arrayadapter = new RadioTaxiArrayAdapter(this,
				R.layout.activity_search_list, mExtra.RadioTaxi);

		mListView.setAdapter(arrayadapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_search, menu);

		MenuItem item;

		item = menu.findItem(R.id.action_search);
        final SearchView search = (SearchView) MenuItemCompat.getActionView(item);
		
		// The keyboard stays out of fullscreen and extracted-text mode, so the list remains
		// visible while typing, and it shows a Done action.
		search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_ACTION_DONE);

		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				((RadioTaxiArrayAdapter) mListView.getAdapter()).getFilter().filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The list already matches the text, so submitting only drops focus to hide the
				// keyboard.
				search.clearFocus();
				return true;
			}
		});

		return true;
	}

	public static class RadioTaxiArrayAdapter extends
			ArrayAdapter<RadioTaxi> implements Filterable {
		/**
		 * Full, unfiltered copy of the entries; the adapter's own list holds only what is shown,
		 * so each filter pass starts from here.
		 */
		private final ArrayList<RadioTaxi> mValues;
		// One filter for the adapter, so a newer query replaces a pending one instead of racing it.
		private Filter mFilter;

		public RadioTaxiArrayAdapter(Context context, int resource,
				RadioTaxi[] values) {
			super(context, resource);
			mValues = (values == null ? new ArrayList<RadioTaxi>()
					: new ArrayList<>(Arrays.asList(values)));
			// Notifications are paused during the bulk add so the list is told of the change once
			// at the end instead of once per item.
			this.setNotifyOnChange(false);
			for (RadioTaxi f : mValues)
				add(f);
			this.setNotifyOnChange(true);
			notifyDataSetChanged();
		}

		@Override
		public int getPosition(RadioTaxi item) {
			// Linear search over the shown items using equals; an entry hidden by the current
			// filter gives -1.
			for (int i = 0; i < getCount(); ++i)
				if (getItem(i).equals(item))
					return i;
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentview) {
			RadioTaxi item = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View rowview = convertView;
			// A recycled row view is reused when the list offers one; otherwise a new row is
			// inflated.
			if (rowview == null) {
				rowview = inflater.inflate(R.layout.activity_radiotaxi_list_item, parentview,
						false);
			}
            ((TextView) rowview.findViewById(R.id.activity_radiotaxi_list_item_number)).setText(item.Number);
            ((TextView) rowview.findViewById(R.id.activity_radiotaxi_list_item_name)).setText(item.Name);
			return rowview;
		}

		@Override
		public Filter getFilter() {
			if (mFilter == null) mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// A null or empty query restores the whole list.
					if (constraint == null || constraint.length() == 0) {
						results.values = mValues;
						results.count = mValues.size();
					} else {
						ArrayList<RadioTaxi> newvalues = new ArrayList<>();
						// The query is lowercased with the default locale, for example "Ab"
						// becomes "ab", and RadioTaxi.contains decides whether an entry matches
						// it.
						final String searchstring = constraint.toString().toLowerCase(
                                Locale.getDefault());
						for (RadioTaxi f : mValues)
							if (f.contains(searchstring)) {
								newvalues.add(f);
							}
						results.values = newvalues;
						results.count = newvalues.size();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Runs on the UI thread after filtering and replaces the shown items,
					// notifying the list only once the new set is in place.
					setNotifyOnChange(false);
					clear();
					if (results != null) {
						for (RadioTaxi f : (List<RadioTaxi>) results.values)
							add(f);
					}
					setNotifyOnChange(true);
					notifyDataSetChanged();
				}
			};
			return mFilter;
		}

	}
}
