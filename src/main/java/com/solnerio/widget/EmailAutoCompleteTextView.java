/*
 * Text field that suggests contact email addresses for the segment typed after the last separator.
 * When a suggestion is picked, it rebuilds the text with the earlier segments in front and a
 * separator after. performFiltering splits the input, stores the head in previous, and hands the
 * tail to the platform filter, which queries contacts through
 * ContactListAdapter.runQueryOnBackgroundThread. The chosen row becomes text through
 * convertToString and goes to replaceText, which reads previous, so a filtering pass must have run
 * first.
 */
package com.solnerio.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

public class EmailAutoCompleteTextView extends AutoCompleteTextView {

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        // The platform raises a threshold of 0 to 1, so suggestions are requested from the first
        // typed character.
        setThreshold(0);
        setUpContacts();
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(0);
        setUpContacts();
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setThreshold(0);
        setUpContacts();
    }

    /**
     * Column order matters: convertToString reads the name at index 1 and the address at index 2.
     */
    private static final String[] PEOPLE_PROJECTION = new String[] {
        Contacts.ContactMethods._ID,
        Contacts.ContactMethods.NAME,
        Contacts.ContactMethods.DATA
    };

    /**
     * Text up to and including the first character of the last separator, saved by
     * performFiltering so replaceText can put it back in front of the chosen suggestion; empty
     * when no separator is present.
     */
    private String previous = "";

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String filterText = text.toString().trim();
        previous = filterText.substring(0, filterText.lastIndexOf(getSeperator()) + 1);
        filterText = filterText.substring(filterText.lastIndexOf(getSeperator()) + 1);
        // A blank tail, such as right after a separator, runs no query.
        if (!TextUtils.isEmpty(filterText)) {
            super.performFiltering(filterText, keyCode);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        super.replaceText(previous + text + getSeperator());
    }


    /**
     * Used both to split the typed text and as the suffix after each inserted address.
     */
    private String seperator = ", ";

    public String getSeperator() {
        return seperator;
    }

    public void setSeperator(String seperator) {
        this.seperator = seperator;
    }

    private void setUpContacts() {
        // Used to populate contact picker
        // Get all email addresses
        final ContactListAdapter adapter = new ContactListAdapter(getContext(), null);
        // The adapter starts with no cursor; each filtering pass supplies one from
        // runQueryOnBackgroundThread.
        setAdapter(adapter);

    }

    public static class ContactListAdapter extends CursorAdapter implements Filterable {

        private final ContentResolver mContent;

        public ContactListAdapter(Context context, Cursor curcur) {
            super(context, curcur);
            mContent = context.getContentResolver();

        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView view = (TextView) inflater.inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
            view.setText(convertToString(getCursor()));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(convertToString(cursor));
        }

        /**
         * Gives "Name <address>" when the name is non-empty, else the bare address; this string is
         * both the dropdown label and the text inserted on selection.
         */
        @Override
        public String convertToString(Cursor cursor) {
            String displayName = cursor.getString(1);
            String mail = cursor.getString(2);

            if (displayName != null && !displayName.equals("")) {
                return displayName + " <" + mail + '>';
            }

            return mail;

        }

        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            Cursor cur;

            // A FilterQueryProvider, if one is set, replaces the built-in query entirely.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }

            StringBuilder where = null;
            String selectionArgs[] = null;
            // A null constraint leaves the selection empty, so every email entry is returned.
            if (constraint != null) {
                constraint = constraint.toString().trim();

                where = new StringBuilder();
                where.append("UPPER(").append(Contacts.People.NAME).append(") GLOB ?");
                where.append(" OR ").append("UPPER(").append(Contacts.ContactMethods.DATA).append(") GLOB ?");
                // Both name and address are matched as case-insensitive prefixes: "jo" becomes
                // "JO*", which GLOB matches against the uppercased columns.
                selectionArgs = new String[]{
                        constraint.toString().toUpperCase() + '*',
                        constraint.toString().toUpperCase() + '*'
                };

            }

            // Results are sorted by name, ascending.
            cur = mContent.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, PEOPLE_PROJECTION, where != null ? where.toString() : null, selectionArgs, Contacts.People.NAME + " ASC");

            return cur;
        }

    }

}
