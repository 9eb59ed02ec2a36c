/*
 * Wraps the outcome of one API call: the request plus either a parsed Response or the exception
 * that ended it. Success is true for Result code 0, false with an exception, and true in the
 * request-only constructor. error holds a message built from a string resource or from the
 * exception.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.client.R;

public class TaskResult<TRequest, TResponse extends Response> {
    public final TRequest request;
    public final TResponse response;
    public final Exception exception;
    public boolean success;
    public final String error;

    public TaskResult(TRequest request, TResponse response) {
        this.request = request;

        // Expects a non-null response with a non-null Result.
        int code = response.Result.Code;
        String description = response.Result.Description;
        this.success = code == 0;

        // The result_format resource receives the description first and the code second.
        String format = ApplicationMilanoInTaxi.getContext().getString(R.string.result_format);
        this.error = success ? null : String.format(format, description, code);

        this.response = response;
        this.exception = null;
    }

    public TaskResult(TRequest request, Exception exception) {
        this.request = request;

        // A message mapped by OkHttpWebApiClient for this exception takes priority over the
        // exception's own message.
        String mappedHttpExceptionMessage = OkHttpWebApiClient.getMappedErrorMessage(exception);
        if (mappedHttpExceptionMessage != null) {
            error = mappedHttpExceptionMessage;
        } else {
            // Falls back to toString when the exception carries no message.
            error = (exception == null || exception.getMessage() == null) ? exception.toString() : exception.getMessage();
        }
        this.success = false;
        this.response = null;
        this.exception = exception;
    }

    /**
     * Builds a successful result with no response, no exception and no error.
     */
    public TaskResult(TRequest request) {
        this.request = request;
        this.success = true;
        this.error = null;
        this.response = null;
        this.exception = null;
    }
}
