/*
 * Fetches the address list on a pool thread and hands an AddressesResult to the listener on the UI
 * thread. process() compares the request's row version with the one AddressManager holds. When the
 * held data is at least as new, it reads from the manager and makes no network call. Otherwise it
 * calls NestedAddresses, parses the reply with the shared Gson, stores a successful reply in the
 * manager and wraps the response. A thrown Exception becomes a result that carries it.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.AddressesRequest;
import it.selbera.milanointaxi.client.api.AddressesResponse;
import it.selbera.milanointaxi.client.api.AddressesResult;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.WebApiParameter;

import java.util.ArrayList;
import java.util.List;

public class TaskAddresses extends AsyncTask<AddressesRequest, Void, AddressesResult> {

    public interface TaskAddressesListener {
        public void onDone(AddressesResult result);
    }

    private final TaskAddressesListener mListener;

    /**
     * The context is not kept; only the listener is, and onPostExecute calls it without a null
     * check.
     */
    public TaskAddresses(Context context, TaskAddressesListener l) {
        mListener = l;
    }

    @Override
    protected AddressesResult doInBackground(AddressesRequest... requests) {
        return process(requests[0]);
    }

    private AddressesResult process(AddressesRequest request) {

        try {
            AddressManager manager = ApplicationMilanoInTaxi.getAddressManager();

            long clientRowVersion = request.RowVersion;
            long dataRowVersion = manager.getDataRowVersion();

            // The request takes the manager's version before either branch, so both paths report
            // it; for example client 5 and data 7 give RowVersion 7 and the local branch, while
            // client 9 and data 7 send 7 to the server.
            request.RowVersion = dataRowVersion;

            if (dataRowVersion >= clientRowVersion) {
                manager.get(clientRowVersion);
                return new AddressesResult(request);
            }

            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            parameters.add(new WebApiParameter("ClientId", Integer.toString(request.ClientId)));
            parameters.add(new WebApiParameter("RowVersion", Long.toString(request.RowVersion)));

            String rawAddresses = OkHttpWebApiClient.get(ApplicationMilanoInTaxi.API_URL + "NestedAddresses", null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, parameters, null, String.class, false);
            AddressesResponse response = ApplicationMilanoInTaxi.getGson().fromJson(rawAddresses, AddressesResponse.class);
            // Only result code 0 updates the manager; replies with any other code are still
            // returned to the listener.
            if (response.Result.Code == 0)
                manager.put(response.RowVersion, response.Address, rawAddresses);

            return new AddressesResult(request, response);
        }
        catch (Exception exception) {
            return new AddressesResult(request, exception);
        }
    }

    @Override
    protected void onPostExecute(AddressesResult result) {
        mListener.onDone(result);
    }

    /**
     * The thread pool executor lets this task run in parallel instead of waiting behind other
     * AsyncTasks on the serial default.
     */
    public TaskAddresses run(AddressesRequest request) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
