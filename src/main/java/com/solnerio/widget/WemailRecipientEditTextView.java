/*
 * Recipient chip field that fits the base chips view to the app's look and adds change reporting
 * and removal by address. Chip sizes come from dimension resources, unselected colors and the
 * avatar border from the theme read at construction, and selected colors from fixed color
 * resources. Each text change is forwarded to an optional listener as a plain string. Chips are
 * drawn with a variant that centers their text vertically.
 */
package com.solnerio.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.util.AttributeSet;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.android.ex.chips.recipientchip.VisibleRecipientChip;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WemailRecipientEditTextView extends RecipientEditTextView {

	private RecipientListener	listener;

	private Theme	theme;

	public WemailRecipientEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDropDownBackgroundResource(R.drawable.recipient_edittext_dropdown_bg);
		// Read once, so a theme change after construction does not alter chip colors.
		theme = ThemeManager.getCurrentTheme(context);
	}

	@Override
	protected int getChipHeightDimenId() {
		return R.dimen.chip_height;
	}

	@Override
	protected int getChipTextSizeDimenId() {
		return R.dimen.chip_text_size;
	}

	@Override
	protected int getChipPaddingDimenId() {
		return R.dimen.chip_padding;
	}

	@Override
	protected Paint getTextPaint(Paint paint) {
		return TextUtil.setCustomFontFamilyForPaint(paint, TextUtil.getRobotoRegular());
	}

	@Override
	protected int getUnselectedChipTextColor() {
		return theme.getChipUnselectedTextColor();
	}

	@Override
	protected int getUnselectedChipBackgroundColor() {
		return theme.getChipUnselectedBackgroundColor();
	}

	@Override
	protected int getSelectedChipTextColor() {
		return getContext().getResources().getColor(R.color.recipient_chip_selected_text_color);
	}

	@Override
	protected int getSelectedChipBackgroundColor() {
		return getContext().getResources().getColor(R.color.recipient_chip_selected_background_color);
	}

	@Override
	protected int getSelectedChipAvatarBorderBackgroundColor() {
		return theme.getReplyBubbleBgColorAlias();
	}

	@Override
	protected VisibleRecipientChip getVisibleRecipientChip(Drawable drawable, RecipientEntry entry) {
		return new WemailVerticallyCentralizedVisibleRecipientChip(drawable, entry);
	}

	@Override
	public void afterTextChanged(Editable s) {
		super.afterTextChanged(s);
		if (listener != null) {
			// A null editable is reported as an empty string, so listeners never receive null.
			listener.onRecipientsUpdated(this, s != null ? s.toString() : "");
		}
	}

	public void setListener(RecipientListener listener) {
		this.listener = listener;
	}

	public static interface RecipientListener {

		public void onRecipientsUpdated(WemailRecipientEditTextView recipientField, String text);
	}

	/**
	 * Removes the first chip whose piece contains the address in angle brackets, plus the comma
	 * after it and any following spaces. In 'A <p>, B <q>, ' removing q matches the piece ' B <q>'
	 * at index 6, ending at 12; the comma there widens the span query to 6 through 13.
	 */
	public void removeEmailChip(String emailAddress) {
		String recipientList = getText().toString();
		String[] recipients = recipientList.split(",");
		if (recipients == null || recipients.length <= 0) {
			return;
		}
		// Quoting makes the address match literally, so dots or plus signs in it are not read as
		// regex syntax.
		Pattern pattern = Pattern.compile("<" + Pattern.quote(emailAddress) + ">");
		for (String recipient : recipients) {
			Matcher matcher = pattern.matcher(recipient);
			if (matcher.find()) {
				// The comma split drops the separators, so the piece's position in the full text
				// has to be looked up again.
				int indexOfEmail = recipientList.indexOf(recipient);
				int indexOfEmailEnd = indexOfEmail + recipient.length();
				int indexOfEndOfChipSpan = indexOfEmailEnd;
				// Extending the range over the trailing comma lets the span query reach a chip
				// that covers it.
				if (recipientList.length() > indexOfEmailEnd) {
					if (',' == recipientList.charAt(indexOfEmailEnd)) {
						// we have the end of a chip, update index to add 1
						indexOfEndOfChipSpan += 1;
					}
				}
				DrawableRecipientChip[] chips = getText().getSpans(indexOfEmail, indexOfEndOfChipSpan,
						DrawableRecipientChip.class);
				if (chips != null && chips.length > 0) {
					// Only the first chip found in the range is removed.
					DrawableRecipientChip chip = chips[0];
					final Spannable text = getText();
					final int chipStart = text.getSpanStart(chip);
					int chipEnd = text.getSpanEnd(chip);
					Editable editable = getText();
					// Spaces after the chip are deleted with it so no gap remains.
					while (chipEnd >= 0 && chipEnd < editable.length() && editable.charAt(chipEnd) == ' ') {
						chipEnd++;
					}
					text.removeSpan(chip);
					if (chipStart >= 0 && chipEnd > 0) {
						editable.delete(chipStart, chipEnd);
						return;
					}
				}
				// At most one matching piece is handled; the method stops after the first match
				// even when no chip is found there.
				return;
			}
		}
	}
}
