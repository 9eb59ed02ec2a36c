package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RequestTimeoutRequest;
import it.selbera.milanointaxi.client.api.RequestTimeoutResponse;
import it.selbera.milanointaxi.client.api.RequestTimeoutResult;

/**
 * Posts a RequestTimeoutRequest in the background. Unlike the progress task, it makes a single
 * attempt with no retry.
 */
public class TaskRequestTimeout extends AsyncTask<RequestTimeoutRequest, Void, RequestTimeoutResult> {

    public interface TaskRequestTimeoutListener {
        void onDone(RequestTimeoutResult result);
    }

    private final TaskRequestTimeoutListener mListener;

    public TaskRequestTimeout(Context context, TaskRequestTimeoutListener listener) {
        mListener = listener;
    }

    @Override
    protected RequestTimeoutResult doInBackground(RequestTimeoutRequest... params) {
        // Expects exactly one request, as passed by run().
        return process(params[0]);
    }

    public TaskRequestTimeout run(RequestTimeoutRequest input) {
        // Each instance executes once; calling run() again throws IllegalStateException.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
        return this;
    }

    private RequestTimeoutResult process(RequestTimeoutRequest request) {
        try {
            RequestTimeoutResponse response = OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "RequestTimeout", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), RequestTimeoutResponse.class, true);
            return new RequestTimeoutResult(request, response);
        }
        catch (Exception e) {
            // Failures come back inside the result, so the listener is always called.
            return new RequestTimeoutResult(request, e);
        }
    }

    @Override
    protected void onPostExecute(RequestTimeoutResult result) {
        mListener.onDone(result);
    }
}
