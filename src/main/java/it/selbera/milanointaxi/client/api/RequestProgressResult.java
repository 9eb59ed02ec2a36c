/*
 * Pairs a progress request with either its server response or the exception that stopped it,
 * judged by TaskResult.
 */
package it.selbera.milanointaxi.client.api;

public class RequestProgressResult extends TaskResult<RequestProgressRequest, RequestProgressResponse> {
    public RequestProgressResult(RequestProgressRequest request, RequestProgressResponse response) {
        super(request, response);
    }

    public RequestProgressResult(RequestProgressRequest request, Exception exception) {
        super(request, exception);
    }
}
