/*
 * Holds the attachment filter type and search keyword and is shared by reference between the
 * fragment and its helpers. It starts at filter 0 with an empty keyword.
 */
package com.solnerio.fragment.media;

public class MediaState {
    private int mFilterType;
    private String mKeyword;

    public MediaState() {
        mFilterType = 0;
        mKeyword = "";
    }

    public int getFilterType() {
        return mFilterType;
    }

    public void setFilterType(int filterType) {
        mFilterType = filterType;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }
}
