/*
 * Chip whose size measurement rewrites the line's font metrics so its text sits centered within
 * the chip's height. The drawable is held through a weak reference and fetched again once that
 * reference is cleared.
 */
package com.solnerio.widget;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.VisibleRecipientChip;

import java.lang.ref.WeakReference;

public class WemailVerticallyCentralizedVisibleRecipientChip extends VisibleRecipientChip {

	public WemailVerticallyCentralizedVisibleRecipientChip(final Drawable defaultIcon, final RecipientEntry entry) {
		super(defaultIcon, entry);
	}

	private WeakReference<Drawable>	mDrawableRef;

	/**
	 * Kept from the last measurement where the text fit, and reused when it does not.
	 */
	private int						initialDescent	= 0;

	private int						extraSpace		= 0;

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Drawable d = getCachedDrawable();
		final Rect bounds = d.getBounds();

		if (fm != null) {
			// With a chip 40 tall, ascent -28 and descent 8, text height is 36 and 4 is spare;
			// descent becomes 4 / 2 + 8 = 10 and ascent 10 - 40 = -30, spanning the full 40.
			if (bounds.bottom - (fm.descent - fm.ascent) >= 0) {
				// text height <= chip height
				initialDescent = fm.descent;
				extraSpace = bounds.bottom - (fm.descent - fm.ascent);
			}

			// Set the descent in a manner that centers text vertically within the chip
			fm.descent = extraSpace / 2 + initialDescent;
			fm.bottom = fm.descent;
			fm.ascent = -bounds.bottom + fm.descent;
			fm.top = fm.ascent;
		}

		// The returned width is the bounds' right edge, which equals the drawable's width only
		// when its left edge is zero.
		return bounds.right;
	}

	private Drawable getCachedDrawable() {
		WeakReference<Drawable> wr = mDrawableRef;
		Drawable d = null;

		if (wr != null)
			d = wr.get();

		if (d == null) {
			d = getDrawable();
			mDrawableRef = new WeakReference<Drawable>(d);
		}

		return d;
	}

}
