/*
 * Stand-in for the chips library's RecipientEntry (no registry serves the library), written from
 * its callers (WemailRecipientEditTextView, WemailVerticallyCentralizedVisibleRecipientChip, which
 * only pass it on): one recipient, a display name (may be empty) and an address, as suggested by
 * BaseRecipientAdapter or typed into RecipientEditTextView; the address type and photo are set for
 * suggestions only.
 */
package com.android.ex.chips;

import android.text.TextUtils;
import android.text.util.Rfc822Token;

public class RecipientEntry {

    private final String displayName;

    private final String destination;

    private final CharSequence destinationLabel;

    private final String photoThumbnailUri;

    RecipientEntry(String displayName, String destination, CharSequence destinationLabel, String photoThumbnailUri) {
        this.displayName = displayName;
        this.destination = destination;
        this.destinationLabel = destinationLabel;
        this.photoThumbnailUri = photoThumbnailUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDestination() {
        return destination;
    }

    public CharSequence getDestinationLabel() {
        return destinationLabel;
    }

    public String getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    /** The text a chip stands for in the field: "Name <address>", or "<address>" without a name. */
    String toAddressText() {
        if (TextUtils.isEmpty(displayName)) {
            return "<" + destination + ">";
        }
        return new Rfc822Token(displayName, destination, null).toString();
    }

    /** The text drawn on the chip. */
    String getChipText() {
        return TextUtils.isEmpty(displayName) ? destination : displayName;
    }
}
