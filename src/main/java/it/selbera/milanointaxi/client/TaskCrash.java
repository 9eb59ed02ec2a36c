/*
 * Posts a crash report to the Crash endpoint with the API credentials and wraps the reply, or a
 * thrown Exception, in a CrashResult. Unlike the other task classes it has no AsyncTask, so
 * process() blocks the calling thread until the call ends.
 */
package it.selbera.milanointaxi.client;

import it.selbera.milanointaxi.client.api.CrashRequest;
import it.selbera.milanointaxi.client.api.CrashResponse;
import it.selbera.milanointaxi.client.api.CrashResult;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;

public class TaskCrash {

    public TaskCrash() { }

    /**
     * Exceptions are caught here, so callers get a result object instead of a throw.
     */
    public CrashResult process(CrashRequest request) {
        try {
            return new CrashResult(request, OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "Crash", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), CrashResponse.class, true));
        } catch (Exception exception) {
            return new CrashResult(request, exception);
        }
    }
}
