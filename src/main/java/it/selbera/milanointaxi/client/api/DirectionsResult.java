package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.client.R;

public class DirectionsResult {
    /**
     * The request.
     */
    public final DirectionsRequest request;

    /**
     * The response.
     */
    public final DirectionsResponse response;

    /**
     * The directions data.
     */
    public final DirectionsData data;

    /**
     * The exception.
     */
    public final Exception exception;

    /**
     * Specifies whether the task was successful or not.
     */
    public final boolean success;

    /**
     * Contains the error message if unsuccessful.
     */
    public final String error;

    /**
     * Initializes a new instance of the <code>DirectionsResult</code> class.
     *
     * @param request The request.
     * @param response The response.
     */
    public DirectionsResult(DirectionsRequest request, DirectionsResponse response) {
        this.request = request;
        // Only the exact status "OK" counts as success, and a null status fails. response must be
        // non-null.
        this.success = "OK".equals(response.status);

        String errorFormat = ApplicationMilanoInTaxi.getContext().getString(R.string.result_format);
        // On failure, the error is the result_format resource filled with the raw status.
        this.error = this.success ? null : String.format(errorFormat, response.status);

        this.response = response;
        this.exception = null;
        // data is non-null exactly when success is true.
        this.data = this.success ? new DirectionsData(request, response) : null;
    }

    /**
     * Initializes a new instance of the <code>DirectionsResult</code> class.
     *
     * @param request The request.
     * @param exception The exception.
     */
    public DirectionsResult(DirectionsRequest request, Exception exception) {
        this.request = request;

        // exception must be non-null, because getMappedErrorMessage calls getClass on it. A
        // mapped, localized message wins. Otherwise the exception's own message is used, else an
        // empty string.
        String error = OkHttpWebApiClient.getMappedErrorMessage(exception);
        if (error != null)
            this.error = error;
        else
            this.error = (exception != null && exception.getMessage() != null) ? exception.getMessage() : "";

        // Results built from an exception never carry a response or data.
        this.success = false;
        this.response = null;
        this.exception = exception;
        this.data = null;
    }
}
