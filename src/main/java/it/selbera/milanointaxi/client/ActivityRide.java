/*
 * Shows one ride through a FragmentRide built from the "extra" parcelable, and finishes at once if
 * that extra is missing. It implements the fragment's listener so the fragment can set the toolbar
 * title and subtitle and end the screen through onDone.
 */
package it.selbera.milanointaxi.client;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

public class ActivityRide extends ActivityMilanoInTaxi implements FragmentRide.FragmentRideListener
{
	private FragmentRide         mFragmentRide;
	private ExtraActivityRide    mExtra;
	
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
			setContentView(R.layout.activity_ride);
			setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
			
			mFragmentRide=FragmentRide.newInstance(mExtra);
			
			getSupportFragmentManager().beginTransaction().replace(R.id.activity_ride_fragment,mFragmentRide).commit();
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Overridden with an empty body, so the base class's back handling never runs here.
	 */
	@Override
	protected void onBack()
	{
		// back navigation is ignored on this screen
	}
	
	@Override
	public void onFragmentRideSetTitle(String title,String subtitle)
	{
		setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
	}

	@Override
	public void onFragmentRideProgressBarIndeterminateVisibility(boolean show)
	{
	}

	@Override
	public void onFragmentRideFinish()
	{
		onDone();
	}
}
