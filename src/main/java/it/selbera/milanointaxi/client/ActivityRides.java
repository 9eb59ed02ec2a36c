/*
 * Lists the client's rides from the "extra" parcelable and lets the toolbar search narrow the list
 * as the user types. Tapping an active ride opens ActivityRide with the client's timeouts and vote
 * settings, then calls onBack. Tapping any other ride returns it to the caller under "ride".
 * RideArrayAdapter keeps the full ride list in mValues and rebuilds its own shown items from that
 * list on each filter pass.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import it.selbera.milanointaxi.client.api.Ride;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityRides extends ActivityMilanoInTaxi
{
	private ExtraActivityRides mExtra;
	private ListView           mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mExtra=getIntent().getParcelableExtra("extra");
		
		if(mExtra==null)
		{
			finish();
		}
		else
		{
			setContentView(R.layout.activity_search_list);
			
			setTitle(R.string.activity_title);
			((TextView)findViewById(R.id.activity_search_title)).setText(R.string.activity_rides_title);
			Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			
			mListView=(ListView)findViewById(R.id.activity_search_list_listview);
			mListView.setOnItemClickListener(mOnItemClickListener);
			
			// A null Ride gives an empty list; the adapter handles that case.
			RideArrayAdapter adapter=new RideArrayAdapter(this,R.layout.activity_search_list,mExtra.Ride);
			mListView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_search,menu);
		// Each change to the query text refilters the adapter. Submitting only drops focus from
		// the search field, since the list is already filtered.
		final SearchView search=(SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		search.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		search.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				search.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				((RideArrayAdapter)mListView.getAdapter()).getFilter().filter(newText);
				return true;
			}
		});
		return true;
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener=new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView,View view,int position,long id)
		{
			// Reads the ride from the adapter's current, possibly filtered, items, so the position
			// matches the row that was tapped.
			RideArrayAdapter adapter=(RideArrayAdapter)adapterView.getAdapter();
			onRide(adapter.getItem(position));
		}
	};
	
	private void onRide(Ride ride)
	{
		// Only active rides open the live ride screen; finished ones are passed back for the
		// caller to handle.
		if(ride.isActive()) 
		{
			Intent intent=new Intent(this,ActivityRide.class);
			
			intent.putExtra("extra",new ExtraActivityRide(
					mExtra.ClientId,
					ride.Id,
					ride.Latitude,
					ride.Longitude,
					mExtra.ClientConfirmationTimeout,
					mExtra.RequestProgressTimeout,
					mExtra.TaxiAcceptanceTimeout,
					mExtra.VotePrompt,
					mExtra.VoteReason));
			
			startActivityForResult(intent,ACTIVITY_RIDE_CODE);
			
			onBack();
		}
		else
		{
			Intent intent=new Intent();
			intent.putExtra("ride",ride);
			onDone(intent);
		}
	}
	
	/**
	 * The adapter's own item list is separate from mValues, so clearing it while filtering never
	 * loses rides that the full list still holds.
	 */
	public static class RideArrayAdapter extends ArrayAdapter<Ride> implements Filterable
	{
		private final ArrayList<Ride> mValues;
		ColorStateList                mStateDefaultColor=null;
		// One filter for the adapter, so a newer query replaces a pending one instead of racing it.
		private Filter                mFilter;
		
		public RideArrayAdapter(Context context,int resourceId,Ride[] values)
		{
			super(context,resourceId);
			
			mValues=values==null ? new ArrayList<Ride>() : new ArrayList<Ride>(Arrays.asList(values));
			// Change notifications are suspended while the rides are added one by one, and a
			// single notifyDataSetChanged follows.
			setNotifyOnChange(false);
			for(Ride ride : mValues) add(ride);
			setNotifyOnChange(true);
			notifyDataSetChanged();
		}
		
		@Override
		public int getPosition(Ride ride)
		{
			// Searches only the items shown now, using equals, and returns -1 when the ride has
			// been filtered out or is absent.
			for(int i=0;i<getCount();i++)
			{
				if(getItem(i).equals(ride))
				{
					return i;
				}
			}
			
			return -1;
		}
		
		private void setTextView(TextView textView,String text)
		{
			textView.setText(text);
			// A null text hides the view entirely, so a ride without a taxi shows no empty line.
			textView.setVisibility(text==null ? View.GONE : View.VISIBLE);
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			Ride item=getItem(position);
			LayoutInflater layoutInflater=LayoutInflater.from(getContext());
			
			if(convertView==null) convertView=layoutInflater.inflate(R.layout.activity_rides_list_item,parent,false);
			
			((TextView)convertView.findViewById(R.id.activity_rides_list_item_address)).setText(item.getFullAddress());
			setTextView((TextView)convertView.findViewById(R.id.activity_rides_list_item_taxi),item.Taxi);
			TextView textViewState=((TextView)convertView.findViewById(R.id.activity_rides_list_item_state));
			// Saves the state view's original colors the first time a row is bound. Recycled rows
			// that last showed an active ride in the accent color can then be reset for inactive
			// rides.
			if(mStateDefaultColor==null) mStateDefaultColor=textViewState.getTextColors();
			textViewState.setText(item.StateDescription);
			if(item.isActive())
				textViewState.setTextColor(ContextCompat.getColor(getContext(),R.color.accent));
			else
				textViewState.setTextColor(mStateDefaultColor);
			((TextView)convertView.findViewById(R.id.activity_rides_list_item_date)).setText(ApplicationMilanoInTaxi.formatDate(item.RequestDateTime));
			((TextView)convertView.findViewById(R.id.activity_rides_list_item_time)).setText(ApplicationMilanoInTaxi.formatTime(item.RequestDateTime));

			return convertView;
		}
		
		/**
		 * Created lazily on first use and reused after that.
		 */
		public Filter getFilter()
		{
			if(mFilter==null) mFilter=new Filter()
			{
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{
					final FilterResults results=new FilterResults();
					
					// An empty or null query restores every ride in mValues.
					if(constraint==null || constraint.length()==0)
					{
						results.values=mValues;
						results.count=mValues.size();
					}
					else
					{
						final ArrayList<Ride> values=new ArrayList<Ride>();
						// The query is lowercased with the default locale before matching; for
						// example, typing "Via" searches for "via".
						final String filter=constraint.toString().toLowerCase(Locale.getDefault());
						
						for(Ride ride : mValues)
						{
							if(ride.contains(filter)) values.add(ride);
						}
						
						results.values=values;
						results.count=values.size();
					}
					
					return results;
				} 

				@Override
				protected void publishResults(CharSequence constraint,FilterResults results)
				{
					// Runs on the UI thread after filtering finishes. The adapter is emptied and
					// refilled with notifications held back, then refreshed once.
					setNotifyOnChange(false);
					clear();
					if(results!=null) for(Ride ride : (List<Ride>)results.values) add(ride);
					setNotifyOnChange(true);
					notifyDataSetChanged();
				}
			};
			return mFilter;
		}
	}
}
