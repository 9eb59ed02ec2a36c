/*
 * Pairs an AddressesRequest with its response or an exception; the request-only constructor is a
 * form the other result classes here do not offer.
 */
package it.selbera.milanointaxi.client.api;

public class AddressesResult extends TaskResult<AddressesRequest, AddressesResponse> {
    public AddressesResult(AddressesRequest request) {
        super(request);
    }

    public AddressesResult(AddressesRequest request, AddressesResponse response) {
        super(request, response);
    }

    public AddressesResult(AddressesRequest request, Exception exception) {
        super(request, exception);
    }
}
