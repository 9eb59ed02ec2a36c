/*
 * Outcome of a new ride call: the request with its response or its exception, judged by
 * TaskResult.
 */
package it.selbera.milanointaxi.client.api;

public class RequestNewResult extends TaskResult<RequestNewRequest, RequestNewResponse> {
    public RequestNewResult(RequestNewRequest request, RequestNewResponse response) {
        super(request, response);
    }

    public RequestNewResult(RequestNewRequest request, Exception exception) {
        super(request, exception);
    }
}
