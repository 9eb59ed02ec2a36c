/*
 * Cancel outcome built on RequestTransactionResult, so a Result code of -4 counts as success as
 * well as code 0.
 */
package it.selbera.milanointaxi.client.api;

public class RequestCancelResult extends RequestTransactionResult<RequestCancelRequest, RequestCancelResponse> {
    public RequestCancelResult(RequestCancelRequest request, RequestCancelResponse response) {
        super(request, response);
    }

    public RequestCancelResult(RequestCancelRequest request, Exception exception) {
        super(request, exception);
    }
}
