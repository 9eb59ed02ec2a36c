package it.selbera.milanointaxi.client.api;

/**
 * Confirm outcome built on RequestTransactionResult, so a Result code of -4 counts as success as
 * well as code 0.
 */
public class RequestConfirmResult extends RequestTransactionResult<RequestConfirmRequest, RequestConfirmResponse> {
    public RequestConfirmResult(RequestConfirmRequest request, RequestConfirmResponse response) {
        super(request, response);
    }

    public RequestConfirmResult(RequestConfirmRequest request, Exception exception) {
        super(request, exception);
    }
}
