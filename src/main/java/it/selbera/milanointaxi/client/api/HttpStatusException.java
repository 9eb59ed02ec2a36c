/*
 * Checked exception keeping the HTTP status returned; status 500 gives the message "Server
 * returned status: 500".
 */
package it.selbera.milanointaxi.client.api;

public class HttpStatusException extends Exception {
    private static final long serialVersionUID = -4148433499415212382L;

    public final int Status;

    public HttpStatusException(int status) {
        super(String.format("Server returned status: %1$d", status));
        Status = status;
    }
}
