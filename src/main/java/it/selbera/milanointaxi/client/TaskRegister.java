/*
 * Posts a RegisterRequest to the Register endpoint on a pool thread, using the API credentials and
 * the shared Gson. The parsed RegisterResponse, or a thrown Exception, is wrapped in a
 * RegisterResult and delivered to the listener on the UI thread.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RegisterRequest;
import it.selbera.milanointaxi.client.api.RegisterResponse;
import it.selbera.milanointaxi.client.api.RegisterResult;

public class TaskRegister extends AsyncTask<RegisterRequest, Void, RegisterResult> {

    public interface TaskRegisterListener {
        public void onDone(RegisterResult result);
    }

    private final TaskRegisterListener mListener;

    /**
     * The listener must not be null; the context is not stored.
     */
    public TaskRegister(Context context, TaskRegisterListener l) {
        mListener = l;
    }

    @Override
    protected RegisterResult doInBackground(RegisterRequest... requests) {
        // Only requests[0] is sent.
        return process(requests[0]);
    }

    private RegisterResult process(RegisterRequest request) {
        try {
            return new RegisterResult(request, OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "Register", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), RegisterResponse.class, true));
        } catch (Exception exception) {
            // Any Exception from the call or from parsing ends up in the result and is not thrown.
            return new RegisterResult(request, exception);
        }
    }

    @Override
    protected void onPostExecute(RegisterResult result) {
        mListener.onDone(result);
    }

    /**
     * Returns this after starting the task on the thread pool.
     */
    public TaskRegister run(RegisterRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
