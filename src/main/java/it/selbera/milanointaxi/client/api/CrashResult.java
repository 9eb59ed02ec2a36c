/*
 * Pairs a CrashRequest with the server's CrashResponse or the exception raised.
 */
package it.selbera.milanointaxi.client.api;

public class CrashResult extends TaskResult<CrashRequest, CrashResponse> {
    public CrashResult(CrashRequest request, CrashResponse response) {
        super(request, response);
    }

    public CrashResult(CrashRequest request, Exception exception) {
        super(request, exception);
    }
}
