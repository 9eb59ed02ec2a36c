/*
 * Posts a RecoverPasswordRequest to the RecoverPassword endpoint on a pool thread, using the API
 * credentials and the shared Gson. The parsed RecoverPasswordResponse, or a thrown Exception, is
 * wrapped in a RecoverPasswordResult for the listener on the UI thread.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RecoverPasswordRequest;
import it.selbera.milanointaxi.client.api.RecoverPasswordResponse;
import it.selbera.milanointaxi.client.api.RecoverPasswordResult;

public class TaskRecoverPassword extends AsyncTask<RecoverPasswordRequest, Void, RecoverPasswordResult> {

    public interface TaskRecoverPasswordListener {
        public void onDone(RecoverPasswordResult result);
    }

    private final TaskRecoverPasswordListener mListener;

    /**
     * The context is not kept; the listener is used without a null check.
     */
    public TaskRecoverPassword(Context context, TaskRecoverPasswordListener l) {
        mListener = l;
    }

    @Override
    protected RecoverPasswordResult doInBackground(RecoverPasswordRequest... requests) {
        // Only the first request is sent.
        return process(requests[0]);
    }

    private RecoverPasswordResult process(RecoverPasswordRequest request) {
        try {
            return new RecoverPasswordResult(request, OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "RecoverPassword", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), RecoverPasswordResponse.class, true));
        } catch (Exception exception) {
            // Catching here means the listener receives a result object for a failed call too.
            return new RecoverPasswordResult(request, exception);
        }
    }

    @Override
    protected void onPostExecute(RecoverPasswordResult result) {
        mListener.onDone(result);
    }

    /**
     * Returns the started task so the caller can hold or cancel it.
     */
    public TaskRecoverPassword run(RecoverPasswordRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
