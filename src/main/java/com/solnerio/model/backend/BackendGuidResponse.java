/*
 * Holds one public string id field and no behavior.
 */
package com.solnerio.model.backend;

public class BackendGuidResponse {
    public String id;
}
