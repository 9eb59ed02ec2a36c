/*
 * Pairs a LoginRequest with its LoginResponse or the exception raised.
 */
package it.selbera.milanointaxi.client.api;

public class LoginResult extends TaskResult<LoginRequest, LoginResponse> {
    public LoginResult(LoginRequest request, LoginResponse response) {
        super(request, response);
    }

    public LoginResult(LoginRequest request, Exception exception) {
        super(request, exception);
    }
}
