/*
 * Outcome of a rides call: the request with its response or its exception.
 */
package it.selbera.milanointaxi.client.api;

public class RidesResult extends TaskResult<RidesRequest, RidesResponse> {
    public RidesResult(RidesRequest request, RidesResponse response) {
        super(request, response);
    }

    public RidesResult(RidesRequest request, Exception exception) {
        super(request, exception);
    }
}
