/*
 * Stand-in for the chips library's BaseRecipientAdapter (no registry serves the library), written
 * from its caller (RecipientAdapter, which gives the row layout through getItemLayout, and the
 * recipient fields it is set on): suggests e-mail addresses from the device's contacts whose name
 * or address matches what is typed. A row binds @android:id/title (name), text1 (address), text2
 * (address type) and icon (contact photo) of the item layout. A picked row goes into the field as
 * "Name <address>".
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    private static final String SUGGESTION_LIMIT = "10";

    private static final String[] PROJECTION = new String[] { Email.DISPLAY_NAME, Email.ADDRESS, Email.TYPE,
            Email.LABEL, Email.PHOTO_THUMBNAIL_URI };

    private final Context context;

    private List<RecipientEntry> entries = new ArrayList<RecipientEntry>();

    public BaseRecipientAdapter(Context context) {
        this.context = context;
    }

    protected abstract int getItemLayout();

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(getItemLayout(), parent, false);
        RecipientEntry entry = getItem(position);
        ((TextView) view.findViewById(android.R.id.title)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDestination());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestinationLabel());
        String photo = entry.getPhotoThumbnailUri();
        ((ImageView) view.findViewById(android.R.id.icon)).setImageURI(photo != null ? Uri.parse(photo) : null);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RecipientEntry> found = new ArrayList<RecipientEntry>();
                if (constraint != null && constraint.length() > 0) {
                    Uri uri = Email.CONTENT_FILTER_URI.buildUpon().appendPath(constraint.toString())
                            .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, SUGGESTION_LIMIT).build();
                    Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
                    // No contacts provider answers (e.g. none installed): no suggestions.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            found.add(new RecipientEntry(cursor.getString(0), cursor.getString(1),
                                    Email.getTypeLabel(context.getResources(), cursor.getInt(2), cursor.getString(3)),
                                    cursor.getString(4)));
                        }
                        cursor.close();
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<RecipientEntry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((RecipientEntry) resultValue).toAddressText();
            }
        };
    }
}
