package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RidesRequest;
import it.selbera.milanointaxi.client.api.RidesResponse;
import it.selbera.milanointaxi.client.api.RidesResult;
import it.selbera.milanointaxi.client.api.WebApiParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches rides with a GET query. Unlike the POST tasks, it sends no credentials.
 */
public class TaskRides extends AsyncTask<RidesRequest, Void, RidesResult> {

    public interface TaskRidesListener {
        void onDone(RidesResult result);
    }

    private final TaskRidesListener mListener;

    public TaskRides(Context context, TaskRidesListener listener) {
        mListener = listener;
    }

    @Override
    protected RidesResult doInBackground(RidesRequest... params) {
        return process(params[0]);
    }

    public TaskRides run(RidesRequest input) {
        // Runs on the thread pool so it does not wait behind other AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
        return this;
    }

    private RidesResult process(RidesRequest request) {
        try {
            // Request fields become query parameters. ClientId is an int, so it is turned into
            // text first: 42 becomes "42".
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            parameters.add(new WebApiParameter("ClientId", Integer.toString(request.ClientId)));
            RidesResponse response = OkHttpWebApiClient.get(ApplicationMilanoInTaxi.API_URL + "Rides", null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, parameters, ApplicationMilanoInTaxi.getGson(), RidesResponse.class, true);
            return new RidesResult(request, response);
        }
        catch (Exception e) {
            return new RidesResult(request, e);
        }
    }

    @Override
    protected void onPostExecute(RidesResult result) {
        // Called on the main thread; the listener must not be null.
        mListener.onDone(result);
    }
}
