package com.solnerio.logging.events;

/**
 * Posted when a folder's loading state changes; stores the values as passed.
 */
public class LoadMailEvent {
    public String email;
    public String localFolder;
    public int loadMailRequestCode;

    public LoadMailEvent(String email, String localFolder, int loadMailRequestCode) {
        this.email = email;
        this.localFolder = localFolder;
        this.loadMailRequestCode = loadMailRequestCode;
    }
}
