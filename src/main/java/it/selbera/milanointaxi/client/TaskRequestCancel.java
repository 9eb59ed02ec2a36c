/*
 * Posts a RequestCancelRequest to the RequestCancel endpoint on a pool thread, using the API
 * credentials and the shared Gson. The parsed RequestCancelResponse, or a thrown Exception, is
 * wrapped in a RequestCancelResult and handed to the listener on the UI thread.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RequestCancelRequest;
import it.selbera.milanointaxi.client.api.RequestCancelResponse;
import it.selbera.milanointaxi.client.api.RequestCancelResult;

public class TaskRequestCancel extends AsyncTask<RequestCancelRequest, Void, RequestCancelResult> {

    public interface TaskRequestCancelListener {
        public void onDone(RequestCancelResult result);
    }

    private final TaskRequestCancelListener mListener;

    /**
     * Only the listener is kept, and onPostExecute calls it without a null check.
     */
    public TaskRequestCancel(Context context, TaskRequestCancelListener l) {
        mListener = l;
    }

    @Override
    protected RequestCancelResult doInBackground(RequestCancelRequest... requests) {
        // Extra requests after the first are ignored.
        return process(requests[0]);
    }

    private RequestCancelResult process(RequestCancelRequest request) {
        try {
            return new RequestCancelResult(request, OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "RequestCancel", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), RequestCancelResponse.class, true));
        } catch (Exception exception) {
            // Failures are returned inside the result, so the listener always sees the request
            // that was sent.
            return new RequestCancelResult(request, exception);
        }
    }

    @Override
    protected void onPostExecute(RequestCancelResult result) {
        mListener.onDone(result);
    }

    /**
     * Starts the task on the thread pool and returns it so the caller can cancel it.
     */
    public TaskRequestCancel run(RequestCancelRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
