/*
 * Outcome of a services call: the request with its response or its exception, judged by
 * TaskResult.
 */
package it.selbera.milanointaxi.client.api;

public class ServicesResult extends TaskResult<ServicesRequest, ServicesResponse> {
    public ServicesResult(ServicesRequest request, ServicesResponse response) {
        super(request, response);
    }

    public ServicesResult(ServicesRequest request, Exception exception) {
        super(request, exception);
    }
}
