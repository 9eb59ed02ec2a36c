package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RequestNewRequest;
import it.selbera.milanointaxi.client.api.RequestNewResponse;
import it.selbera.milanointaxi.client.api.RequestNewResult;

/**
 * Sends a new request in the background. The listener gets the result on the main thread and must
 * not be null.
 */
public class TaskRequestNew extends AsyncTask<RequestNewRequest, Void, RequestNewResult> {

    public interface TaskRequestNewListener {
        void onDone(RequestNewResult result);
    }

    private final TaskRequestNewListener mListener;

    public TaskRequestNew(Context context, TaskRequestNewListener listener) {
        mListener = listener;
    }

    @Override
    protected RequestNewResult doInBackground(RequestNewRequest... params) {
        return process(params[0]);
    }

    public TaskRequestNew run(RequestNewRequest input) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
        // Returning this lets the caller keep the task so it can cancel it.
        return this;
    }

    private RequestNewResult process(RequestNewRequest request) {
        try {
            RequestNewResponse response = OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "RequestNew", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), RequestNewResponse.class, true);
            return new RequestNewResult(request, response);
        }
        catch (Exception e) {
            // Any exception is carried in the result instead of being thrown, so onDone always
            // fires.
            return new RequestNewResult(request, e);
        }
    }

    @Override
    protected void onPostExecute(RequestNewResult result) {
        mListener.onDone(result);
    }
}
