/*
 * Stand-in for the chips library's RecipientEditTextView (no registry serves the library), written
 * from its callers (WemailRecipientEditTextView, which overrides the chip look hooks and
 * afterTextChanged, and the compose/reply panels, which use it as a MultiAutoCompleteTextView with
 * an Rfc822Tokenizer and a BaseRecipientAdapter). Every finished recipient in the text (one
 * followed by a comma: picked from the suggestions, typed with a comma, or appended by the code)
 * is rewritten as "Name <address>," or "<address>," and covered by a chip span drawn with the
 * hooks' sizes and colours. Editing a chip's text turns it back into plain text. A tapped chip is
 * shown selected; the delete key then removes it.
 */
package com.android.ex.chips;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.android.ex.chips.recipientchip.VisibleRecipientChip;

public abstract class RecipientEditTextView extends MultiAutoCompleteTextView implements TextWatcher {

    private final Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();

    private DrawableRecipientChip selectedChip;

    /** True while afterTextChanged rewrites the text, so the nested calls leave it alone. */
    private boolean chipping;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    protected abstract int getChipHeightDimenId();

    protected abstract int getChipTextSizeDimenId();

    protected abstract int getChipPaddingDimenId();

    protected abstract int getUnselectedChipTextColor();

    protected abstract int getUnselectedChipBackgroundColor();

    protected abstract int getSelectedChipTextColor();

    protected abstract int getSelectedChipBackgroundColor();

    protected abstract int getSelectedChipAvatarBorderBackgroundColor();

    protected Paint getTextPaint(Paint paint) {
        return paint;
    }

    protected VisibleRecipientChip getVisibleRecipientChip(Drawable drawable, RecipientEntry entry) {
        return new VisibleRecipientChip(drawable, entry);
    }

    /** An address appended by the code ends its recipient, so the next append starts a new one. */
    @Override
    public void append(CharSequence text, int start, int end) {
        String added = text.subSequence(start, end).toString();
        if (added.trim().length() > 0 && !added.trim().endsWith(",")) {
            added = added + ", ";
        }
        super.append(added, 0, added.length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (chipping) {
            return;
        }
        chipping = true;
        for (DrawableRecipientChip chip : s.getSpans(0, s.length(), DrawableRecipientChip.class)) {
            CharSequence chipText = s.subSequence(s.getSpanStart(chip), s.getSpanEnd(chip));
            if (!chipText.toString().equals(chip.getEntry().toAddressText() + ",")) {
                s.removeSpan(chip);
            }
        }
        int start = 0;
        while (start < s.length()) {
            int end = tokenizer.findTokenEnd(s, start);
            if (end >= s.length()) {
                break;
            }
            while (start < end && s.charAt(start) == ' ') {
                start++;
            }
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(s.subSequence(start, end));
            if (start < end && s.getSpans(start, end, DrawableRecipientChip.class).length == 0 && tokens.length > 0
                    && tokens[0].getAddress().length() > 0) {
                RecipientEntry entry = new RecipientEntry(tokens[0].getName(), tokens[0].getAddress(), null, null);
                String text = entry.toAddressText() + ",";
                s.replace(start, end + 1, text);
                end = start + text.length() - 1;
                s.setSpan(getVisibleRecipientChip(createChipDrawable(entry, false), entry), start, end + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end + 1;
        }
        chipping = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            DrawableRecipientChip[] chips = getText().getSpans(offset, offset, DrawableRecipientChip.class);
            // Here a tap only redraws the chip as selected; the chips library also opens a popup
            // for the tapped chip.
            selectChip(chips.length > 0 ? chips[0] : null);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && selectedChip != null) {
            Editable text = getText();
            int start = text.getSpanStart(selectedChip);
            int end = text.getSpanEnd(selectedChip);
            selectedChip = null;
            if (start >= 0) {
                text.delete(start, end);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Redraws the old selected chip plain and the given one (null for none) selected. */
    private void selectChip(DrawableRecipientChip chip) {
        if (selectedChip != null && selectedChip != chip) {
            redrawChip(selectedChip, false);
            selectedChip = null;
        }
        if (chip != null && chip != selectedChip) {
            selectedChip = redrawChip(chip, true);
        }
    }

    private DrawableRecipientChip redrawChip(DrawableRecipientChip chip, boolean selected) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        if (start < 0) {
            return null;
        }
        text.removeSpan(chip);
        VisibleRecipientChip redrawn = getVisibleRecipientChip(createChipDrawable(chip.getEntry(), selected),
                chip.getEntry());
        text.setSpan(redrawn, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return redrawn;
    }

    /**
     * This stub draws only the chip's label on a rounded background, with the avatar border colour
     * stroked around the whole chip; the chips library's chips also show the contact's photo,
     * which is left out here.
     */
    private Drawable createChipDrawable(RecipientEntry entry, boolean selected) {
        Resources res = getResources();
        int height = res.getDimensionPixelSize(getChipHeightDimenId());
        int padding = res.getDimensionPixelSize(getChipPaddingDimenId());
        Paint textPaint = getTextPaint(new Paint(getPaint()));
        textPaint.setTextSize(res.getDimension(getChipTextSizeDimenId()));
        textPaint.setColor(selected ? getSelectedChipTextColor() : getUnselectedChipTextColor());
        String label = entry.getChipText();
        int width = (int) Math.ceil(textPaint.measureText(label)) + 2 * padding;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(selected ? getSelectedChipBackgroundColor() : getUnselectedChipBackgroundColor());
        RectF bounds = new RectF(0, 0, width, height);
        canvas.drawRoundRect(bounds, height / 2f, height / 2f, background);
        if (selected) {
            background.setStyle(Paint.Style.STROKE);
            background.setColor(getSelectedChipAvatarBorderBackgroundColor());
            canvas.drawRoundRect(bounds, height / 2f, height / 2f, background);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(label, padding, (height - metrics.ascent - metrics.descent) / 2f, textPaint);

        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
