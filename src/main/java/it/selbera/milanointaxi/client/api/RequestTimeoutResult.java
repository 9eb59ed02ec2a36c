/*
 * Timeout outcome built on RequestTransactionResult, so a Result code of -4 counts as success as
 * well as code 0.
 */
package it.selbera.milanointaxi.client.api;

public class RequestTimeoutResult extends RequestTransactionResult<RequestTimeoutRequest, RequestTimeoutResponse> {
    public RequestTimeoutResult(RequestTimeoutRequest request, RequestTimeoutResponse response) {
        super(request, response);
    }

    public RequestTimeoutResult(RequestTimeoutRequest request, Exception exception) {
        super(request, exception);
    }
}
