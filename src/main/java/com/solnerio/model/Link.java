package com.solnerio.model;

import android.text.TextUtils;

/**
 * Text and target for one hyperlink.
 */
public class Link {
    private CharSequence description;
    private String address;

    /**
     * create a Link object to be put in to html. <a href="$address">$description</a>.
     * An empty description falls back to the address.
     */
    public Link(CharSequence description, String address) {
        this.description = TextUtils.isEmpty(description) ? address : description;
        this.address = address;
    }

    public CharSequence getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }
}
