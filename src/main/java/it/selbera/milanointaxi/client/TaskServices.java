package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.ServicesRequest;
import it.selbera.milanointaxi.client.api.ServicesResponse;
import it.selbera.milanointaxi.client.api.ServicesResult;
import it.selbera.milanointaxi.client.api.WebApiParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads services through a GET with query parameters and no credentials, and delivers the result
 * on the main thread.
 */
public class TaskServices extends AsyncTask<ServicesRequest, Void, ServicesResult> {

    public interface TaskServicesListener {
        void onDone(ServicesResult result);
    }

    private final TaskServicesListener mListener;

    public TaskServices(Context context, TaskServicesListener listener) {
        mListener = listener;
    }

    @Override
    protected ServicesResult doInBackground(ServicesRequest... params) {
        // Only params[0] is read; run() passes one request.
        return process(params[0]);
    }

    public TaskServices run(ServicesRequest input) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
        return this;
    }

    private ServicesResult process(ServicesRequest request) {
        try {
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            // ClientId is numeric and is converted to a string to travel as a parameter.
            parameters.add(new WebApiParameter("ClientId", Integer.toString(request.ClientId)));
            ServicesResponse response = OkHttpWebApiClient.get(ApplicationMilanoInTaxi.API_URL + "Services", null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, parameters, ApplicationMilanoInTaxi.getGson(), ServicesResponse.class, true);
            return new ServicesResult(request, response);
        }
        catch (Exception e) {
            // Exceptions are wrapped in the result rather than thrown, so onDone runs even on
            // failure.
            return new ServicesResult(request, e);
        }
    }

    @Override
    protected void onPostExecute(ServicesResult result) {
        mListener.onDone(result);
    }
}
