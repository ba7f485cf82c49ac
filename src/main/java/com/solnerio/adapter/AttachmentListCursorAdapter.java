/*
 * List variant of the attachment cursor adapter for a sticky-header list. Its rows are
 * AttachmentListItem views that also receive the media state, and each date header built by the
 * base class is given a left inset.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.solnerio.fragment.media.MediaState;
import com.solnerio.widget.AttachmentListItem;
import com.solnerio.widget.BaseAttachmentItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AttachmentListCursorAdapter extends BaseAttachmentCursorAdapter implements StickyListHeadersAdapter{
	public static int HEADER_LEFT_PADDING;
	public AttachmentListCursorAdapter(Context context, Cursor c,
			boolean showAccountIndicator,
			MediaState mediaState) {
		super(context, c, showAccountIndicator, mediaState);
		
		float scaleFactor = mContext.getResources().getDisplayMetrics().density;
		// Ten density-independent pixels converted to screen pixels, e.g. density 1.5 gives 15 and
		// 2.0 gives 20. The field is static, so the most recently constructed adapter sets it for
		// all of them.
		HEADER_LEFT_PADDING = (int)(10.0f * scaleFactor);
	}

	@Override
	protected BaseAttachmentItem getAttachmentItem(Context context) {
		return new AttachmentListItem(context, mMediaState);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View header = super.getHeaderView(position, convertView, parent);
		header.setPadding(HEADER_LEFT_PADDING, 0, 0, 0);
		return header;
	}
	
	@Override
	public long getHeaderId(int position) {
		return super.getHeaderId(position);
	}
	
}
