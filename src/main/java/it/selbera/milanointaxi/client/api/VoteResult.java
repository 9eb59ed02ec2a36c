/*
 * Outcome of a vote call: the request with its response or its exception.
 */
package it.selbera.milanointaxi.client.api;

public class VoteResult extends TaskResult<VoteRequest, VoteResponse> {
    public VoteResult(VoteRequest request, VoteResponse response) {
        super(request, response);
    }

    public VoteResult(VoteRequest request, Exception exception) {
        super(request, exception);
    }
}
