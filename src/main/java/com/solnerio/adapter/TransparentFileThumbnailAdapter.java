/*
 * Grid adapter for attachment thumbnails that pads the count up to a full last row, with the
 * column count read from an integer resource. Padding cells are plain ImageViews filled with the
 * current theme's background color, while real positions are drawn by FileThumbnailAdapter.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Attachment;
import com.wemail.R;

import java.util.ArrayList;

// Pads the attachment grid with empty cells so the last row is filled
public class TransparentFileThumbnailAdapter extends FileThumbnailAdapter {
    public int emptyGridCount;
    public int NUM_COLUMN;
    private Context mContext;

    public TransparentFileThumbnailAdapter(Context context, ArrayList<Attachment> attachments,
            int gridItemLayoutId, boolean showSelected) {
        super(context, attachments, gridItemLayoutId, showSelected);
        mContext = context;
        // Must not be zero, because every padding calculation takes the remainder by it.
        NUM_COLUMN = mContext.getResources().getInteger(R.integer.attachment_per_row);
        // Blank cells needed to fill the last row, as notifyDataSetChanged computes it.
        emptyGridCount = (NUM_COLUMN - attachments.size() % NUM_COLUMN) % NUM_COLUMN;
    }

    @Override
    public void notifyDataSetChanged() {
        // Example with 4 columns: 6 attachments leave 6 % 4 = 2, so 2 blank cells and a count of
        // 8.
        emptyGridCount = attachments.size() % NUM_COLUMN;
        if (emptyGridCount != 0) {
            emptyGridCount = NUM_COLUMN - attachments.size() % NUM_COLUMN;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Blank cells are created fresh each time, ignoring convertView.
        if (position >= attachments.size()) {
            ImageView iv = new ImageView(mContext);
            view = iv;
            int rh = mContext.getResources().getDimensionPixelSize(
                    R.dimen.bubble_attachment_grid_width);
            int rw = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.bubble_attachment_grid_width);

            iv.setLayoutParams(new AbsListView.LayoutParams(rw, rh));
            iv.setBackgroundColor(ThemeManager.getCurrentTheme(mContext).getBackgroundColor());
        } else {
            view = super.getView(position, convertView, parent);
        }
        return view;
    }

    @Override
    public int getCount() {
        return attachments.size() + emptyGridCount;
    }
}
