/*
 * Stand-in for the chips library's VisibleRecipientChip (no registry serves the library), written
 * from its callers (WemailVerticallyCentralizedVisibleRecipientChip extends it and overrides
 * getSize; WemailRecipientEditTextView creates it): an ImageSpan that draws a chip's drawable in
 * place of the recipient's text.
 */
package com.android.ex.chips.recipientchip;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.android.ex.chips.RecipientEntry;

public class VisibleRecipientChip extends ImageSpan implements DrawableRecipientChip {

    private final RecipientEntry entry;

    public VisibleRecipientChip(Drawable drawable, RecipientEntry entry) {
        super(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        this.entry = entry;
    }

    @Override
    public RecipientEntry getEntry() {
        return entry;
    }
}
