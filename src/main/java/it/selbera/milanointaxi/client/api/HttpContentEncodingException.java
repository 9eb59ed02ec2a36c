/*
 * Checked exception for a response in an unsupported content encoding; it keeps the encoding name
 * and includes it in the message.
 */
package it.selbera.milanointaxi.client.api;

public class HttpContentEncodingException extends Exception {
    private static final long serialVersionUID = -4863209211097189398L;

    public final String Encoding;

    public HttpContentEncodingException(String encoding) {
        super(String.format("Unsupported content encoding: %1$s", encoding));
        Encoding = encoding;
    }
}
