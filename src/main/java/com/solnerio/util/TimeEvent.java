package com.solnerio.util;

/**
 * Key of a timed operation for TimerUtil. toString() is the key: action, account, folder and
 * details, so an equal event built later finds the same timer. The provider is not part of the
 * key (the service's result handlers rebuild events without it); it is reported with the timing.
 */
public class TimeEvent {
    private static final String SEP = "|";

    private String action;
    private String accountEmail;
    private String provider;
    private String folder;
    private String details;

    public TimeEvent(String action, String accountEmail) {
        this.action = action;
        this.accountEmail = accountEmail;
    }

    public TimeEvent(String action, String accountEmail, String folder) {
        this(action, accountEmail);
        this.folder = folder;
    }

    public TimeEvent(String action, String accountEmail, int provider) {
        this(action, accountEmail);
        this.provider = String.valueOf(provider);
    }

    public TimeEvent(String action, String accountEmail, int provider, String folder) {
        this(action, accountEmail, provider);
        this.folder = folder;
    }

    public String getAction() {
        return action;
    }

    /**
     * The provider code as a string, or null when the event was built without one.
     */
    public String getProvider() {
        return provider;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        return action + SEP + accountEmail + SEP + folder + SEP + details;
    }
}
