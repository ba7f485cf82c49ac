/*
 * Cursor-backed adapter that shows media attachments as themed item views grouped under date
 * headers. newView asks the subclass for a BaseAttachmentItem and tags it with a holder. bindView
 * turns the cursor row into a MediaAttachmentInfo, fills that item with it, and shows or hides the
 * account color marker. getHeaderId and getHeaderView both read the row's "time" column, so rows
 * from the same day share one header. The theme is fetched once and is replaced only through
 * updateTheme; later binds and header refreshes then reapply it.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.media.MediaState;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.MediaAttachmentInfo;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.BaseAttachmentItem;
import com.wemail.R;

import java.util.Calendar;
import java.util.Date;

public abstract class BaseAttachmentCursorAdapter extends CursorAdapter {

	static protected class ViewHolder {	
		BaseAttachmentItem view;
	}
	
	protected DataSource dataSource;
	protected final Context mContext;
	protected boolean mShowAccountIndicator;
	protected Theme mTheme;
	protected final MediaState mMediaState;
	
	public BaseAttachmentCursorAdapter(Context context, Cursor c,
			boolean showAccountIndicator, MediaState mediaState) {
		// Flags 0 means the adapter registers neither auto-requery nor a content observer for the
		// cursor.
		super(context, c, 0);
		this.mContext = context;
		mTheme = ThemeManager.getCurrentTheme(mContext);
		mShowAccountIndicator = showAccountIndicator;
		mMediaState = mediaState;
		dataSource = new DataSource(context);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		BaseAttachmentItem item = getAttachmentItem(context);
		item.setStyle(mTheme);
		holder.view = item;
		item.setTag(holder);
		return item;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		MediaAttachmentInfo mediaInfo = MediaAttachmentInfo.getInfo(cursor);
		holder.view.setAttachmentInfo(mediaInfo, dataSource);
		if (mShowAccountIndicator) {
			int color = AccountIndicatorUtil.getColor(mediaInfo.account);
			holder.view.showAccountIndicator(color);
		} else {
			holder.view.hideAccountIndicator();
		}
		// The style is reapplied on every bind, so a recycled item picks up a theme changed
		// through updateTheme.
		holder.view.setStyle(mTheme);
	}

	protected abstract BaseAttachmentItem getAttachmentItem(Context context);
	
	public long getHeaderId(int position){
		Cursor item = (Cursor) getItem(position);
		// The column is read as epoch milliseconds and converted in the device's default time
		// zone, so the day boundary follows local time.
		Date attTime = new Date(item.getLong(item.getColumnIndex("time")));
		Calendar cal = Calendar.getInstance();
		cal.setTime(attTime);
		int month = cal.get(Calendar.MONTH);
		
		// The id is the day in yyyyMMdd form (the month is zero-based, hence the + 1), e.g.
		// 2014-02-11 gives 20140211. Each id is only a grouping key.
		return cal.get(Calendar.YEAR) * 10000L + (month + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public View getHeaderView(int position, View convertView, ViewGroup parent){
		Cursor item = (Cursor) getItem(position);
		Date attTime = new Date(item.getLong(item.getColumnIndex("time")));
		HeaderViewHolder holder;
		// A header is inflated and themed only when no recycled view is given. A recycled header
		// keeps its holder and is themed again in case the theme has changed.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.media_gridview_header, parent, false);
			holder = new HeaderViewHolder();
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.divider = convertView.findViewById(R.id.header_divider);
			applyThemeToHeader(convertView, holder.textView, holder.divider);
			TextUtil.setRobotoLight(holder.textView);
			convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
            applyThemeToHeader(convertView, holder.textView, holder.divider);
        }
		
		holder.textView.setText(TextUtil.parseDateTextHeader(attTime));
		return convertView;
	}
	
	private void applyThemeToHeader(View headerView,
			TextView textView, View divider) {

		headerView.setBackgroundColor(mTheme.getContentBackgroundColor());
		textView.setTextColor(mTheme.getDividerColor());
		// The divider is hidden by making it transparent rather than gone, so it still takes up
		// its layout space.
		divider.setBackgroundColor(Color.TRANSPARENT);
		
	}

	protected class HeaderViewHolder {
        public View divider;
        public TextView textView;
	}
	
	/**
	 * This only replaces the stored theme and does not call notifyDataSetChanged. Views already on
	 * screen change on their next bind or header refresh.
	 */
	public void updateTheme(){
		mTheme = ThemeManager.getCurrentTheme(mContext);
	}
}
