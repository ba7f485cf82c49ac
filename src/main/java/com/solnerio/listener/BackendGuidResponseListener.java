/*
 * Receives either a GUID with its account email, or a failure.
 */
package com.solnerio.listener;

public abstract class BackendGuidResponseListener {

    public abstract void onSuccess(String guid, String accountEmail);

    public abstract void onError(Exception e);

}
