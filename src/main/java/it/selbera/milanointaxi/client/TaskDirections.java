/*
 * Asks the directions API for a route between the request's origin and destination on a pool
 * thread. The DirectionsResult goes to an optional listener on the UI thread. The query is built
 * from the request values and the device language, and the reply is parsed with the shared Gson
 * into a DirectionsResponse. A thrown Exception is wrapped in the result instead of propagating.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.DirectionsRequest;
import it.selbera.milanointaxi.client.api.DirectionsResponse;
import it.selbera.milanointaxi.client.api.DirectionsResult;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;

import java.util.Locale;

public class TaskDirections extends AsyncTask<DirectionsRequest, Void, DirectionsResult> {

    public interface TaskDirectionsListener {
        public void onDone(DirectionsResult result);
    }

    private final TaskDirectionsListener mListener;

    public TaskDirections(Context context, TaskDirectionsListener l) {
        mListener = l;
    }

    @Override
    protected DirectionsResult doInBackground(DirectionsRequest... requests) {

        // A task cancelled before its work starts returns null with no network call; AsyncTask
        // then runs onCancelled instead of onPostExecute.
        if (isCancelled())
            return null;

        return process(requests[0]);
    }

    private DirectionsResult process(DirectionsRequest request) {

        try {
            String origin = request.getOriginValue();
            String destination = request.getDestinationValue();
            // Two-letter language code of the default locale, for example "it" for an Italian
            // locale.
            String language = Locale.getDefault().getLanguage();

            // No credentials or parameter list are passed; everything the API needs travels in the
            // URL itself.
            return new DirectionsResult(request, OkHttpWebApiClient.get(DirectionsRequest.API_URL + "?origin=" + origin + "&destination=" + destination + "&language=" + language + "&sensor=false", null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, null, ApplicationMilanoInTaxi.getGson(), DirectionsResponse.class, false));
        }
        catch (Exception exception) {
            return new DirectionsResult(request, exception);
        }
    }

    @Override
    protected void onPostExecute(DirectionsResult result) {

        // With a null listener the result is simply dropped.
        if (mListener != null)
            mListener.onDone(result);
    }

    public TaskDirections run(DirectionsRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
