/*
 * Sends analytics events for the attachment screen. Screen and event names join SCREEN_NAME, an
 * underscore and the filter name; for example, filter 2 gives the screen "AttachmentView_Photos".
 * Searches and file-card taps are sent as button clicks under that per-filter name.
 */
package com.solnerio.fragment.media;

import android.content.Context;

import com.solnerio.analytics.GATrackerManager;

public class MediaGA {
    public static final String SCREEN_NAME = "AttachmentView";
    public static final String ACTION_SEARCH_ATTACHMENT = "search_attachment";
    public static final String FILE_CARD = "file_card";

    /**
     * Used for button-click events; sendScreen does not need it.
     */
    Context mContext;
    public MediaGA(Context context) {
        mContext = context;
    }

    public void trackButtonClick(String label) {
        GATrackerManager.sendButtonClickEvent(mContext, SCREEN_NAME, label);
    }

    public void sendScreen(String suffix) {
        GATrackerManager.sendScreen(SCREEN_NAME + "_" + suffix);
    }

    public void sendFilterScreen(int filterType) {
        sendScreen(getFilterString(filterType));
    }

    public void trackSearchAction(int filterType) {
        GATrackerManager.sendButtonClickEvent(mContext, SCREEN_NAME + "_" + getFilterString(filterType), ACTION_SEARCH_ATTACHMENT);
    }

    public void trackFileCard(int filterType) {
        GATrackerManager.sendButtonClickEvent(mContext, SCREEN_NAME + "_" + getFilterString(filterType), FILE_CARD);
    }

    /**
     * Maps 0, 1 and 2 to All, Documents and Photos. Any other value gives an empty string, so the
     * name ends in a bare underscore, as in "AttachmentView_".
     */
    public static String getFilterString(int filterType) {
        String filterString = "";
        switch (filterType) {
            case 0:
                filterString = "All";
                break;
            case 1:
                filterString = "Documents";
                break;
            case 2:
                filterString = "Photos";
                break;
            default:
                break;
        }

        return filterString;
    }
}
