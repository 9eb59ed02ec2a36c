/*
 * Pairs a ModifyPasswordRequest with its ModifyPasswordResponse or the exception that ended the
 * call.
 */
package it.selbera.milanointaxi.client.api;

public class ModifyPasswordResult extends TaskResult<ModifyPasswordRequest, ModifyPasswordResponse> {
    public ModifyPasswordResult(ModifyPasswordRequest request, ModifyPasswordResponse response) {
        super(request, response);
    }

    public ModifyPasswordResult(ModifyPasswordRequest request, Exception exception) {
        super(request, exception);
    }
}
