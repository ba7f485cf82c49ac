/*
 * Grid variant of the attachment cursor adapter. It keeps the base class's binding and day-grouped
 * header logic, and only supplies an AttachmentGridItem for each new cell, for use with the sticky
 * grid headers widget.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.database.Cursor;

import com.solnerio.fragment.media.MediaState;
import com.solnerio.widget.AttachmentGridItem;
import com.solnerio.widget.BaseAttachmentItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

public class AttachmentGridCursorAdapter extends BaseAttachmentCursorAdapter implements StickyGridHeadersSimpleAdapter{
	static class ViewHolder {	
		AttachmentGridItem view;
	}
	
	public AttachmentGridCursorAdapter(Context context, Cursor c,
			boolean showAccountIndicator, MediaState mediaState) {
		super(context, c, showAccountIndicator, mediaState);

	}

	@Override
	protected BaseAttachmentItem getAttachmentItem(Context context) {
		return new AttachmentGridItem(context);
	}
	
}
