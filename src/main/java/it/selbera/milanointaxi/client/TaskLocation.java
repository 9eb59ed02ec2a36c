/*
 * Posts a LocationRequest to the Location endpoint on a pool thread, using the API credentials.
 * The LocationResult goes to the listener on the UI thread. The request is serialized with the
 * shared Gson and the reply is parsed into a LocationResponse. A thrown Exception becomes a result
 * that carries it, so the listener gets a result either way.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.LocationRequest;
import it.selbera.milanointaxi.client.api.LocationResponse;
import it.selbera.milanointaxi.client.api.LocationResult;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;

public class TaskLocation extends AsyncTask<LocationRequest, Void, LocationResult> {

    /**
     * Callback utilizzato per una richiesta di localizzazione.
     */
    public interface TaskLocationListener {
        public void onDone(LocationResult result);
    }

    private final TaskLocationListener mListener;

    /**
     * The context is unused; the listener is called without a null check, so it must not be null.
     */
    public TaskLocation(Context context, TaskLocationListener listener) {
        mListener = listener;
    }

    @Override
    protected LocationResult doInBackground(LocationRequest... requests) {
        // Only the first request is processed; any extra arguments are ignored.
        return process(requests[0]);
    }

    private LocationResult process(LocationRequest request) {
        try {
            return new LocationResult(request, OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "Location", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), LocationResponse.class, true));
        } catch (Exception exception) {
            return new LocationResult(request, exception);
        }
    }

    @Override
    protected void onPostExecute(LocationResult result) {
        mListener.onDone(result);
    }

    /**
     * Returns this so the caller can keep the task, for example to cancel it.
     */
    public TaskLocation run(LocationRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
