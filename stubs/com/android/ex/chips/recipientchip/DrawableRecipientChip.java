/*
 * Stand-in for the chips library's DrawableRecipientChip (no registry serves the library), written
 * from its caller (WemailRecipientEditTextView.removeEmailChip, which finds chips with
 * getSpans(..., DrawableRecipientChip.class)): the span type of a chip in RecipientEditTextView's
 * text, carrying the recipient it stands for.
 */
package com.android.ex.chips.recipientchip;

import com.android.ex.chips.RecipientEntry;

public interface DrawableRecipientChip {

    RecipientEntry getEntry();
}
