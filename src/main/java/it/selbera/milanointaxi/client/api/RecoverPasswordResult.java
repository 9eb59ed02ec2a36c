/*
 * Pairs a recovery request with either its server response or the exception that stopped it, using
 * TaskResult's success and error rules.
 */
package it.selbera.milanointaxi.client.api;

public class RecoverPasswordResult extends TaskResult<RecoverPasswordRequest, RecoverPasswordResponse> {
    public RecoverPasswordResult(RecoverPasswordRequest request, RecoverPasswordResponse response) {
        super(request, response);
    }

    public RecoverPasswordResult(RecoverPasswordRequest request, Exception exception) {
        super(request, exception);
    }
}
