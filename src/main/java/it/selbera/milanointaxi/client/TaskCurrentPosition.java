/*
 * Gets one location fix within 60 seconds by listening to both the network and GPS providers.
 * Listening starts in the constructor, and run() starts a background task that only sleeps for the
 * timeout. A GPS fix is reported at once. A network fix is reported only after
 * setUseNetworkProvider(true); until then it is held in case that call comes later. Reporting a
 * fix cancels the sleeping task, and each way of finishing removes the location updates.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

public class TaskCurrentPosition extends AsyncTask<Void, Void, Location> implements LocationListener {

    public interface TaskCurrentPositionListener {
        void onDone(Location location, boolean timeout);
    }

    private final TaskCurrentPositionListener mListener;

    private boolean mUseNetwork;

    /**
     * Latest network fix, held while network use is off so it can be reported if network use is
     * turned on later.
     */
    private Location mNetworkProviderCurrentPosition;

    private final LocationManager mLocationManager;
    /**
     * Milliseconds, so the wait is 60 seconds.
     */
    private static final long TIMEOUT = 60000;

    public TaskCurrentPosition(Context context, TaskCurrentPositionListener listener) {
        mListener = listener;
        mUseNetwork = false;

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mNetworkProviderCurrentPosition = null;

        // Each provider is asked on its own, so a device without one still listens to the other.
        try {
            // Zero minimum time and distance ask for every update. With no Looper argument,
            // callbacks go to the constructing thread's Looper, so the object must be built on a
            // thread that has one.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0,
                    0,
                    this);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0,
                    0,
                    this);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected Location doInBackground(Void... voids) {
        try {
            // A found fix interrupts this sleep through cancel(true), and the exception is then
            // expected.
            Thread.sleep(TIMEOUT);
        } catch (InterruptedException e) {
            // Ok
        }
        // Reaching here means the timeout passed with no accepted fix, so null goes to
        // onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(Location location) {
        // On timeout the listener receives a null location with timeout set to true.
        onDone(location, true);
    }

    // A cancelled acquisition stops listening too, so no later fix is reported.
    @Override
    protected void onCancelled() {
        mLocationManager.removeUpdates(this);
    }

    /**
     * Updates are removed before the listener is called, so no later fix can arrive after the
     * result.
     */
    private void onDone(Location location, boolean timeout) {
        mLocationManager.removeUpdates(this);
        mListener.onDone(location, timeout);
    }

    /**
     * Cancelling means onPostExecute does not run, so the timeout path cannot report a second
     * result.
     */
    private void onCurrentPositionFound(Location location) {
        cancel(true);
        onDone(location, false);
    }

    @Override
    public void onLocationChanged(Location location) {

        // The adjusted location is the one checked and reported from here on.
        location = ApplicationMilanoInTaxi.adjustLocation(location);

        // Fixes from any other provider match neither branch and are dropped.
        if (isNetworkProviderLocation(location)) {
            mNetworkProviderCurrentPosition = location;

            if (getUseNetworkProvider()) {
                onCurrentPositionFound(location);
            }
        }
        else if (isGpsProviderLocation(location)) {
            onCurrentPositionFound(location);
        }
    }

    @Override
    public void onProviderDisabled(String s) { }

    @Override
    public void onProviderEnabled(String s) { }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) { }

    private boolean isGpsProviderLocation(Location location) {
        return LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }

    private boolean isNetworkProviderLocation(Location location) {
        return LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
    }

    private boolean getUseNetworkProvider() {
        return mUseNetwork;
    }

    /**
     * Turning network use on reports a held network fix right away; turning it off drops that fix
     * so it is not reported after a later switch on.
     */
    public void setUseNetworkProvider(boolean use) {
        mUseNetwork = use;

        if (mUseNetwork) {
            if (mNetworkProviderCurrentPosition != null)
                onCurrentPositionFound(mNetworkProviderCurrentPosition);
        }
        else {
            mNetworkProviderCurrentPosition = null;
        }
    }

    /**
     * Running on the pool keeps the 60-second sleep from holding up tasks that use the serial
     * executor.
     */
    public TaskCurrentPosition run() {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }
}
