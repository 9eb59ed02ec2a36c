/*
 * Posts a ModifyPasswordRequest to the ModifyPassword endpoint on a pool thread, using the API
 * credentials and the shared Gson. The parsed ModifyPasswordResponse, or a thrown Exception, is
 * wrapped in a ModifyPasswordResult. That result reaches the listener on the UI thread.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.ModifyPasswordRequest;
import it.selbera.milanointaxi.client.api.ModifyPasswordResponse;
import it.selbera.milanointaxi.client.api.ModifyPasswordResult;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;

public class TaskModifyPassword extends AsyncTask<ModifyPasswordRequest, Void, ModifyPasswordResult> {

    public interface TaskModifyPasswordListener {
        public void onDone(ModifyPasswordResult result);
    }

    private final TaskModifyPasswordListener mListener;

    /**
     * Only the listener is kept, and it must not be null.
     */
    public TaskModifyPassword(Context context, TaskModifyPasswordListener l) {
        mListener = l;
    }

    @Override
    protected ModifyPasswordResult doInBackground(ModifyPasswordRequest... requests) {
        // Extra requests beyond the first are ignored.
        return process(requests[0]);
    }

    private ModifyPasswordResult process(ModifyPasswordRequest request) {
        try {
            // An error reply comes back inside the result, and failures to connect or parse are
            // caught below.
            return new ModifyPasswordResult(request, OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "ModifyPassword", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), ModifyPasswordResponse.class, true));
        } catch (Exception exception) {
            return new ModifyPasswordResult(request, exception);
        }
    }

    @Override
    protected void onPostExecute(ModifyPasswordResult result) {
        mListener.onDone(result);
    }

    /**
     * Uses the thread pool so this task does not wait behind other AsyncTasks.
     */
    public TaskModifyPassword run(ModifyPasswordRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
