/*
 * Shows a Google map with a gathering marker, a taxi marker and a route polyline for a ride. The
 * gathering point arrives through the arguments, and ride state, taxi position and route arrive
 * later through onRefreshMap and onDirectionsDataChange. Until onMapReady supplies the map, those
 * calls only store their values, and the stored values are drawn once the map arrives. Each redraw
 * removes the previous overlays, adds them again from the current fields, and then fits the camera
 * to the visible points.
 */
package it.selbera.milanointaxi.client;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import it.selbera.milanointaxi.client.api.DirectionsData;

public class FragmentRideMap extends SupportMapFragment implements OnMapReadyCallback
{
	
	private GoogleMap mMap;
	private LatLng mGatheringLocation;
	private int mState;
	private LatLng mTaxiLocation;
	private DirectionsData mDirectionsData;
	private Marker mGatheringMarker;
	private Marker mTaxiMarker;
	private Polyline mPolyline;
	
	
	
	/**
	 * The gathering location travels in the arguments bundle, which onCreate reads back.
	 */
	public static final FragmentRideMap newInstance(LatLng gatheringLocation)
	{
		FragmentRideMap instance = new FragmentRideMap();
		
		Bundle args = new Bundle();
		args.putParcelable("gathering", gatheringLocation);
		
		instance.setArguments(args);
		
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		// Every field starts empty with the state at Nuova, so the first draw shows only the
		// gathering marker until updates arrive.
		mMap = null;
		mGatheringLocation = args.getParcelable("gathering");
		mState = RideState.Nuova.Id;
		mTaxiLocation = null;
		mDirectionsData = null;
		mGatheringMarker = null;
		mTaxiMarker = null;
		mPolyline = null;
		
		// The map is requested asynchronously, and onMapReady performs the first draw.
		getMapAsync(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		((ViewGroup)view).addView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// From here on, onRefreshMap and onDirectionsDataChange redraw immediately instead of only
		// storing their values.
		mMap = googleMap;
		
		mMap.setMyLocationEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		
		onDrawMap();
	}
	
	/**
	 * Once the client is on board (state 5) or has arrived (state 6), the pickup point is no
	 * longer shown or included in the camera bounds.
	 */
	private boolean hideGatheringMarker()
	{
		return mState == RideState.ClienteABordo.Id || mState == RideState.ArrivataADestinazione.Id;
	}
	
	private void onDrawMap()
	{
		// All old overlays are removed first so each redraw starts from a bare map rather than
		// stacking duplicate markers and lines.
		if(mPolyline != null)
		{
			mPolyline.remove();
			mPolyline = null;
		}
		
		if(mGatheringMarker != null)
		{
			mGatheringMarker.remove();
			mGatheringMarker = null;
		}
		
		if(mTaxiMarker != null)
		{
			mTaxiMarker.remove();
			mTaxiMarker = null;
		}
		
		// The route is drawn only when directions data and its point list are both present.
		if(mDirectionsData != null && mDirectionsData.Route != null)
			mPolyline = mMap.addPolyline(new PolylineOptions().addAll(mDirectionsData.Route));
		
		// The bounds contain only the points actually shown, for example the taxi alone once the
		// gathering marker is hidden.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		if(!hideGatheringMarker())
		{
			builder.include(mGatheringLocation);
			mGatheringMarker = mMap.addMarker(new MarkerOptions().position(mGatheringLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gathering)));
		}
		
		if(mTaxiLocation != null)
		{
			builder.include(mTaxiLocation);
			mTaxiMarker = mMap.addMarker(new MarkerOptions().position(mTaxiLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi)));
		}
		
		LatLngBounds bounds = builder.build();
		
		// The camera is first centred at the default zoom, so a single point, where the bounds
		// collapse, still gets a usable view.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(bounds.getCenter()).zoom(ApplicationMilanoInTaxi.MAP_ZOOM_DEFAULT).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		// se i bounds non si riducono a un punto, adatta la camera per includere tutti i marker
		if(!bounds.northeast.equals(bounds.southwest))
			moveCamera(bounds);
	}
	
	/**
	 * newLatLngBounds with padding throws IllegalStateException while the map view has no size
	 * yet. In that case the fit is retried after the next layout pass.
	 */
	private void moveCamera(LatLngBounds bounds)
	{
		try
		{
			// The padding in dp is converted to pixels for the current density. For example, 20 dp
			// at density 2.0 gives 40 px.
			int mapPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ApplicationMilanoInTaxi.MAP_PADDING_DIP, getResources().getDisplayMetrics());
			
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapPadding));
		}
		catch(IllegalStateException e)
		{
			moveCameraOnGlobalLayoutListener(bounds);
		}
	}
	
	private void moveCameraOnGlobalLayoutListener(LatLngBounds bounds)
	{
		try
		{
			// The view is looked up through the host's fragment manager under
			// R.id.fragment_ride_map. Any failure is ignored, which leaves the camera centred at
			// the default zoom.
			View view = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_ride_map).getView();
			
			if(view.getViewTreeObserver().isAlive())
			{
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// The listener removes itself first so it runs once, and moveCamera may
						// register a new one if the view is still not sized.
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						
						moveCamera(bounds);
					}
				});
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * A null taxiLocation removes the taxi marker and drops it from the bounds on the next draw.
	 */
	public void onRefreshMap(int state, LatLng taxiLocation)
	{
		mState = state;
		mTaxiLocation = taxiLocation;
		
		if(mMap != null)
			onDrawMap();
	}
	
	public void onDirectionsDataChange(DirectionsData directionsData)
	{
		mDirectionsData = directionsData;
		
		if(mMap != null)
			onDrawMap();
	}
}
