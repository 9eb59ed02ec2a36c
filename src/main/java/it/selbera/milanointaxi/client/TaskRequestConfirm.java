package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.RequestConfirmRequest;
import it.selbera.milanointaxi.client.api.RequestConfirmResponse;
import it.selbera.milanointaxi.client.api.RequestConfirmResult;

/**
 * Posts a confirm request off the main thread and hands the outcome to the listener on the main
 * thread.
 */
public class TaskRequestConfirm extends AsyncTask<RequestConfirmRequest, Void, RequestConfirmResult> {

    public interface TaskRequestConfirmListener {
        void onDone(RequestConfirmResult result);
    }

    private final TaskRequestConfirmListener mListener;

    public TaskRequestConfirm(Context context, TaskRequestConfirmListener listener) {
        mListener = listener;
    }

    @Override
    protected RequestConfirmResult doInBackground(RequestConfirmRequest... params) {
        // Only the first parameter is read; run() always passes exactly one.
        return process(params[0]);
    }

    public TaskRequestConfirm run(RequestConfirmRequest input) {
        // The thread pool lets this run alongside other tasks instead of queuing behind them. An
        // instance can execute only once.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
        return this;
    }

    private RequestConfirmResult process(RequestConfirmRequest request) {
        try {
            RequestConfirmResponse response = OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "RequestConfirm", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), RequestConfirmResponse.class, true);
            return new RequestConfirmResult(request, response);
        }
        catch (Exception e) {
            return new RequestConfirmResult(request, e);
        }
    }

    @Override
    protected void onPostExecute(RequestConfirmResult result) {
        mListener.onDone(result);
    }
}
