package com.solnerio.network;

/**
 * Result of a NetworkRequest: the response body, or the exception that ended the request.
 */
public interface NetworkResponseListener {

    void onSuccess(String response);

    void onError(Exception exception);
}
