/*
 * Posts a LoginRequest to the Login endpoint on a pool thread, using the API credentials. It
 * parses the reply into a LoginResponse and wraps it, or a thrown Exception, in a LoginResult for
 * the listener on the UI thread.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.LoginRequest;
import it.selbera.milanointaxi.client.api.LoginResponse;
import it.selbera.milanointaxi.client.api.LoginResult;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;

public class TaskLogin extends AsyncTask<LoginRequest, Void, LoginResult> {

    public interface TaskLoginListener {
        public void onDone(LoginResult result);
    }

    private final TaskLoginListener mListener;

    /**
     * The context is not stored, and the listener must be non-null because onPostExecute calls it
     * directly.
     */
    public TaskLogin(Context context, TaskLoginListener l) {
        mListener = l;
    }

    @Override
    protected LoginResult doInBackground(LoginRequest... requests) {
        // Only requests[0] is used.
        return process(requests[0]);
    }

    private LoginResult process(LoginRequest request) {
        try {
            return new LoginResult(request, OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "Login", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), LoginResponse.class, true));
        } catch (Exception exception) {
            return new LoginResult(request, exception);
        }
    }

    /**
     * Runs on the UI thread after process() has returned.
     */
    @Override
    protected void onPostExecute(LoginResult result) {
        mListener.onDone(result);
    }

    public TaskLogin run(LoginRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
