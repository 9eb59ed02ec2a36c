package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.HttpStatusException;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RequestProgressRequest;
import it.selbera.milanointaxi.client.api.RequestProgressResponse;
import it.selbera.milanointaxi.client.api.RequestProgressResult;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Polls request progress. Transient failures are retried until a usable result arrives or the task
 * is cancelled.
 */
public class TaskRequestProgress extends AsyncTask<RequestProgressRequest, Void, RequestProgressResult> {

    public interface TaskRequestProgressListener {
        void onDone(RequestProgressResult result);
    }

    private final int mTimeout;
    private final TaskRequestProgressListener mListener;

    public TaskRequestProgress(Context context, int timeout, TaskRequestProgressListener listener) {
        mTimeout = timeout;
        mListener = listener;
    }

    @Override
    protected RequestProgressResult doInBackground(RequestProgressRequest... params) {
        while(!isCancelled()) {
            RequestProgressResult result = process(params[0]);
            // Retry at once on timeouts and connection resets, after a short pause on 503
            if (result.exception != null && (result.exception.getClass() == SocketTimeoutException.class || (result.exception.getClass() == SocketException.class && result.exception.getMessage().equals("Connection reset by peer")))) continue;
            // The class checks here and above are exact, so subclasses of these exceptions end the
            // loop with that result.
            if (result.exception != null && result.exception.getClass() == HttpStatusException.class && ((HttpStatusException)result.exception).Status == HttpURLConnection.HTTP_UNAVAILABLE) {
                try {
                    // An interrupt from cancel(true) only cuts this pause short. The loop then
                    // sees isCancelled() and exits.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ee) { }
                continue;
            }
            return result;
        }
        // Reached only after cancellation. AsyncTask then calls onCancelled instead of
        // onPostExecute, so the listener never gets this null.
        return null;
    }

    public TaskRequestProgress run(RequestProgressRequest input) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
        return this;
    }

    private RequestProgressResult process(RequestProgressRequest request) {
        try {
            // The read timeout is in seconds, scaled to milliseconds: 30 becomes 30000.
            RequestProgressResponse response = OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "RequestProgress", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, mTimeout * 1000, request, ApplicationMilanoInTaxi.getGson(), RequestProgressResponse.class, true);
            return new RequestProgressResult(request, response);
        }
        catch (Exception e) {
            return new RequestProgressResult(request, e);
        }
    }

    @Override
    protected void onPostExecute(RequestProgressResult result) {
        mListener.onDone(result);
    }
}
