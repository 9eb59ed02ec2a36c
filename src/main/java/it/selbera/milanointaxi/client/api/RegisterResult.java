/*
 * Outcome of a registration call: the request with its response or its exception, judged by
 * TaskResult.
 */
package it.selbera.milanointaxi.client.api;

public class RegisterResult extends TaskResult<RegisterRequest, RegisterResponse> {
    public RegisterResult(RegisterRequest request, RegisterResponse response) {
        super(request, response);
    }

    public RegisterResult(RegisterRequest request, Exception exception) {
        super(request, exception);
    }
}
