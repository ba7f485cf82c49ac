/*
 * A dialog preference for editing an email signature with bold, italic, underline and link
 * formatting. formatFlags holds the formats for newly typed text: the toolbar buttons toggle them
 * and add or strip spans over the selection, selection changes re-read them from the spans there,
 * and onTextChanged stamps them onto each inserted run. Text passed to setSignatureText is kept in
 * pendingText, with its URL spans replaced by a subclass whose clicks go to openLink, and is
 * loaded into the editor each time the dialog binds. On a positive close the editor content is
 * stored as HTML if it carries any span, otherwise as plain text, once the change listener accepts
 * it.
 */
package com.solnerio.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.dialog.AddLinkDialog;
import com.solnerio.helper.FormatSpanHelper;
import com.solnerio.model.Link;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.KeyboardUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.SelectableRichEditText;
import com.wemail.R;

public class SignaturePreference extends DialogPreference implements TextWatcher, View.OnClickListener, AddLinkDialog.LinkDialogListener, SelectableRichEditText.RichEditTextListener {

    private SelectableRichEditText editText;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton underlineButton;
    private ImageButton linkButton;

    /**
     * Reloaded into the editor on every bind; edits made in the editor are not written back into
     * this field.
     */
    private CharSequence pendingText;

    /**
     * Captured on each button click; the link dialog callbacks arrive later and act on the range
     * as it was at that click.
     */
    private int selectionStart;
    private int selectionEnd;

    // format bits: 1 bold, 16 italic, 256 underlined
    private int formatFlags = 0;

    FormatSpanHelper formatHelper = new FormatSpanHelper();

    private boolean hasFormat(int spanFormat){
        // True if any bit of the mask is set; for example flags 17 with mask 16 gives 16, which is
        // above zero.
        return (formatFlags & spanFormat) > 0;
    }

    private boolean hasAllFormats(int spanFormat){
        // True only if every bit of the mask is set; for example flags 1 with mask 17 gives 1,
        // which is not 17.
        return (formatFlags & spanFormat) == spanFormat;
    }

    private void setFormat(int spanFormat, boolean isSet){
        if (isSet)
            formatFlags |= spanFormat;
        else
            formatFlags -= (formatFlags & spanFormat);
    }

    private void clearFormats(){
        formatFlags = 0;
    }

    public SignaturePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDialogLayout();
    }

    public SignaturePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDialogLayout();
    }

    private void initDialogLayout(){
        setDialogLayoutResource(R.layout.signature_preference);
        setPersistent(false);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        editText = (SelectableRichEditText) view.findViewById(R.id.edit_text_signature);
        editText.addTextChangedListener(this);
        editText.setListener(this);

        boldButton = (ImageButton) view.findViewById(R.id.button_bold);
        italicButton = (ImageButton) view.findViewById(R.id.button_italic);
        underlineButton = (ImageButton) view.findViewById(R.id.button_underlined);
        linkButton = (ImageButton) view.findViewById(R.id.button_link);

        TextUtil.setRobotoRegular(editText);
        editText.setMovementMethod(LinkMovementMethod.getInstance());

        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
        linkButton.setOnClickListener(this);

        // The caret is placed at the end and the keyboard opened; null or empty pending text
        // leaves the field as the layout defines it.
        if (!TextUtils.isEmpty(pendingText)) {
            editText.requestFocus();
            editText.setText(pendingText);
            editText.setSelection(pendingText.length());

            KeyboardUtil.showKeyboard(getContext(), editText);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String value = getSignatureHtml();
            // A false return from the change listener vetoes the save.
            if (callChangeListener(value)) {
                setSignature(value);
            }
        }
    }

    /**
     * The blocking state is compared before and after the write, so dependents are notified only
     * when that state actually flips.
     */
    public void setSignature(String value){
        final boolean wasBlocking = shouldDisableDependents();
        persistString(value);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    public void setSignatureText(CharSequence text){
        // Stored before the span swap; makeUrlSpansClickable then replaces it with its rebuilt
        // copy.
        pendingText = text;
        // URL spans are swapped for WeMailURLSpan so that clicks go through openLink. The swapped
        // copy is kept in pendingText, and the editor below is given that copy.
        if (text instanceof Spanned) {
            Spanned spannedText = (Spanned) text;
            URLSpan[] urlSpans = spannedText.getSpans(0, text.length(), URLSpan.class);

            if (urlSpans.length > 0){
                makeUrlSpansClickable(urlSpans);
            }
        }

        // When the dialog is already bound the text is shown at once; otherwise onBindDialogView
        // loads it later.
        if (editText != null && text != null) {
            editText.requestFocus();
            editText.setText(pendingText);
            editText.setSelection(pendingText.length());

            KeyboardUtil.showKeyboard(getContext(), editText);
        }
    }

    /**
     * The builder copy holds the same span objects as the source text, so the spans found there
     * can be looked up, removed and re-added at their original range and flags.
     */
    private void makeUrlSpansClickable(URLSpan[] urlSpans){
        DebugLogger.d("makeURLSpansClickable!!!");

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(pendingText);
        for (URLSpan span : urlSpans) {
            int start = ssBuilder.getSpanStart(span);
            int end = ssBuilder.getSpanEnd(span);
            int flags = ssBuilder.getSpanFlags(span);

            WeMailURLSpan clickableSpan = new WeMailURLSpan(span.getURL());
            ssBuilder.removeSpan(span);
            ssBuilder.setSpan(clickableSpan, start, end, flags);
        }
        pendingText = ssBuilder;
    }

    @Override
    public void onClick(View v) {
        // Read before the switch so each action below, and the later link callbacks, see the
        // selection as it was at the click; -1 means no selection.
        selectionStart = editText.getSelectionStart();
        selectionEnd = editText.getSelectionEnd();

        CharSequence selectedText = null;
        // Only a non-empty forward range yields selected text; a bare caret leaves it null.
        if (selectionStart != -1 && selectionEnd != -1 && selectionStart < selectionEnd) {
            selectedText = editText.getText().subSequence(selectionStart, selectionEnd);
        }

        switch (v.getId()){
            case R.id.button_bold:
                toggleFormat(1, new StyleSpan(Typeface.BOLD), boldButton, R.drawable.ic_format_bold_24dp, R.drawable.ic_format_bold_selected_24dp);
                break;
            case R.id.button_italic:
                toggleFormat(16, new StyleSpan(Typeface.ITALIC), italicButton, R.drawable.ic_format_italic_24dp, R.drawable.ic_format_italic_selected_24dp);
                break;
            case R.id.button_underlined:
                toggleFormat(256, new UnderlineSpan(), underlineButton, R.drawable.ic_format_underlined_24dp, R.drawable.ic_format_underlined_selected_24dp);
                break;
            case R.id.button_link:
                boolean editLink = true;
                String link = null;

                // Over a selection carrying URL spans, the dialog is prefilled with their shared
                // address; with no selection, link stays null and a new link is added at the
                // caret.
                if (selectedText != null) {
                    // have selection, check if it is editing link?
                    URLSpan[] selectedSpans = editText.getText().getSpans(selectionStart, selectionEnd, URLSpan.class);
                    if (selectedSpans != null && selectedSpans.length > 0) {
                        link = selectedSpans[0].getURL();
                        if (selectedSpans.length > 1) {
                            // check if multiple select is same type
                            // if not same type, don't allow editing link
                            for (URLSpan span : selectedSpans) {
                                if (!link.equals(span.getURL())) {
                                    editLink = false;
                                    break;
                                }
                            }

                            if (!editLink) {
                                Toast.makeText(getContext(), R.string.warning_edit_link_reselect, Toast.LENGTH_SHORT).show();
                                // This break leaves the whole switch, so the dialog never opens
                                // when the selected spans point to different addresses.
                                break;
                            }
                        }
                    }
                }

                AddLinkDialog addLinkDialog = AddLinkDialog.newInstance(selectedText, link);
                addLinkDialog.setListener(this);
                // Requires the preference's context to be a BaseActivity, since the dialog is
                // shown through its support fragment manager.
                addLinkDialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), "AddLinkDialogFragment");
                break;
        }
    }

    /**
     * Flips the flag and the button icon. With a range selected, turning on adds the span over it
     * and turning off strips that style from it; with only a caret, just the flag changes, which
     * affects the next typed text through onTextChanged.
     */
    private void toggleFormat(int formatFlag, Object spanObject, ImageButton button, int srcDisabledId, int srcEnabledId){
        // Holds the new state: on when the flag was off before the click.
        boolean isFormatOn = !hasFormat(formatFlag);
        setFormat(formatFlag, isFormatOn);

        button.setImageResource(isFormatOn ? srcEnabledId : srcDisabledId);

        if (selectionStart != -1 && selectionEnd != -1 && selectionStart < selectionEnd) {
            if (isFormatOn) {
                editText.getText().setSpan(spanObject, selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (editText.getText() instanceof Spannable) {
                    // Style spans are removed by style value so bold and italic are stripped
                    // separately; underline is removed by span class.
                    if (spanObject instanceof StyleSpan) {
                        StyleSpan styleSpan = (StyleSpan) spanObject;
                        formatHelper.RemoveStyle(editText.getText(), selectionStart, selectionEnd, styleSpan.getStyle());
                    } else if (spanObject instanceof UnderlineSpan) {
                        formatHelper.RemoveOne(editText.getText(), selectionStart, selectionEnd, UnderlineSpan.class);
                    }
                }
            }
        }
    }

    @Override
    public void onLinkSubmitted(Link link) {
        if (link != null) {
            DebugLogger.d("onAddLinkFinished!!! - link.getDescription(): " + (link.getDescription() instanceof Spanned ? Html.toHtml((Spanned) link.getDescription()) : link.getDescription())
                    + ", link.getAddress(): " + link.getAddress());
            // Clearing first matters because the replace below triggers onTextChanged, which would
            // otherwise stamp the active formats onto the link text.
            clearFormats();

            Editable origin = editText.getText();
            // Replaces the selection, or inserts at the caret when start equals end; for example
            // range 4 to 9 replaced by "Home" leaves the text at 4 to 8.
            origin.replace(selectionStart, selectionEnd, link.getDescription());
            DebugLogger.d("on SpannableStringBuilder replaced!!! - Html.toHtml(origin): " + Html.toHtml(origin));

            // The span runs from the old start over the description's length, so it covers exactly
            // the inserted text.
            URLSpan urlSpan = new WeMailURLSpan(link.getAddress());
            origin.setSpan(urlSpan, selectionStart, selectionStart + link.getDescription().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onLinkRemoved() {
        // Only a real range is handled; with a caret no link is removed.
        if (selectionEnd > selectionStart) {
            URLSpan[] selectedSpans = editText.getText().getSpans(selectionStart, selectionEnd, URLSpan.class);

            // remove it
            if (selectedSpans != null && selectedSpans.length > 0) {
                for (URLSpan selectedSpan : selectedSpans) {
                    editText.getText().removeSpan(selectedSpan);
                }
            }
        }
    }

    @Override
    public void onEditTextSelectionChanged(int start, int end) {
        Editable content = editText.getText();

        UnderlineSpan[] underlineSpans = content.getSpans(start, end, UnderlineSpan.class);
        if (underlineSpans != null && underlineSpans.length > 0){
            underlineButton.setImageResource(R.drawable.ic_format_underlined_selected_24dp);
            setFormat(256, true);
        } else {
            underlineButton.setImageResource(R.drawable.ic_format_underlined_24dp);
            setFormat(256, false);
        }

        StyleSpan[] styleSpans = content.getSpans(start, end, StyleSpan.class);
        if (styleSpans != null && styleSpans.length > 0){
            boolean boldOn = false;
            boolean italicOn = false;

            for (StyleSpan styleSpan : styleSpans) {
                int style = styleSpan.getStyle();
                // Typeface.BOLD_ITALIC holds both the bold and the italic bit, so a single such
                // span turns on both buttons.
                if (!boldOn && (style & Typeface.BOLD) > 0)
                    boldOn = true;

                if (!italicOn && (style & Typeface.ITALIC) > 0)
                    italicOn = true;

                // Once both styles are found no other span can change the result, so the scan ends
                // early.
                if (boldOn && italicOn)
                    break;
            }

            boldButton.setImageResource(boldOn ? R.drawable.ic_format_bold_selected_24dp : R.drawable.ic_format_bold_24dp);
            italicButton.setImageResource(italicOn ? R.drawable.ic_format_italic_selected_24dp : R.drawable.ic_format_italic_24dp);

            setFormat(1, boldOn);
            setFormat(16, italicOn);
        } else {
            boldButton.setImageResource(R.drawable.ic_format_bold_24dp);
            italicButton.setImageResource(R.drawable.ic_format_italic_24dp);

            setFormat(1, false);
            setFormat(16, false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        DebugLogger.d("onTextChanged!!! - s: " + s + ", start: " + start + ", count: " + count + ", spanFormats: " + formatFlags);

        if (TextUtils.isEmpty(editText.getText())){
            // When the editor becomes empty, spans left over at position zero are removed.
            formatHelper.RemoveAll(editText.getText(), 0, 0);
        } else {
            int spanStyle = Typeface.NORMAL;

            // formatFlags bits 1 and 16 are mapped here onto the Typeface style values, which
            // differ from them.
            if (hasAllFormats(16 | 1))
                spanStyle = Typeface.BOLD_ITALIC;
            else if (hasFormat(1))
                spanStyle = Typeface.BOLD;
            else if (hasFormat(16))
                spanStyle = Typeface.ITALIC;

            if (spanStyle > Typeface.NORMAL)
                editText.getText().setSpan(new StyleSpan(spanStyle), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (hasFormat(256)) {
                editText.getText().setSpan(new UnderlineSpan(), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    /**
     * Replaces the default URL span click with openLink, so email addresses open the app's
     * composer.
     */
    public class WeMailURLSpan extends URLSpan {
        public WeMailURLSpan(String url){
            super(url);
        }

        @Override
        public void onClick(View widget) {
            openLink(getURL());
        }
    }

    /**
     * When no activity can handle the intent, the failure is logged and the click does nothing.
     */
    private void openLink(String link){
        DebugLogger.d("goToLink!!! - address: " + link);
        Intent openLinkIntent;
        // A link that is a plain email address opens the app's own composer, not a browser.
        if (Patterns.EMAIL_ADDRESS.matcher(link).matches()) {
            openLinkIntent = new Intent(getContext(), DrawerFragmentActivity.class);
            openLinkIntent.setAction(Intent.ACTION_SEND);
            openLinkIntent.setType("message/rfc822");
            // CLEAR_TOP brings an existing composer activity forward instead of stacking another
            // copy.
            openLinkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            openLinkIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{link});
        } else {
            openLinkIntent = new Intent();
            openLinkIntent.setAction(Intent.ACTION_VIEW);
            openLinkIntent.setData(Uri.parse(link));
        }

        try {
            getContext().startActivity(openLinkIntent);
        } catch (ActivityNotFoundException e) {
            DebugLogger.d("ActivityNotFoundException!!! - " + e.getMessage());
        }
    }

    /**
     * Span-free content is stored exactly as typed; formatted content is converted to HTML and
     * trimmed.
     */
    private String getSignatureHtml(){
        Editable editable = editText.getText();

        return hasRichFormatting(editable)
                ? TextUtil.parseSpanToHTML(editable).trim()
                : editable.toString();
    }

    /**
     * Only URL, underline and style spans count; other span types leave the signature as plain
     * text.
     */
    public static boolean hasRichFormatting(Editable editable){
        URLSpan[] urlSpans = editable.getSpans(0, editable.length(), URLSpan.class);
        UnderlineSpan[] underlineSpans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
        StyleSpan[] styleSpans = editable.getSpans(0, editable.length(), StyleSpan.class);

        return urlSpans.length != 0 || underlineSpans.length != 0 || styleSpans.length != 0;
    }
}
