/*
 * Result type for ride transactions that widens success to Result code -4 on top of TaskResult's
 * code 0; the exception constructor still yields failure.
 */
package it.selbera.milanointaxi.client.api;

public class RequestTransactionResult<TRequest, TResponse extends Response> extends TaskResult<TRequest, TResponse> {
    public RequestTransactionResult(TRequest request, TResponse response) {
        super(request, response);

        // Only success is changed here, so error keeps the formatted message that the super
        // constructor built for code -4.
        if (response != null && response.Result.Code == -4) {
            // il codice -4 viene comunque considerato un successo
            this.success = true;
        }
    }

    public RequestTransactionResult(TRequest request, Exception exception) {
        super(request, exception);
    }
}
