package com.solnerio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.model.Attachment;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid adapter over attachments: each cell shows the file type icon and name, replaced by a
 * preview of the image once one is available. The list is kept by reference, so callers fill it
 * after setAdapter and call notifyDataSetChanged.
 */
public class FileThumbnailAdapter extends BaseAdapter {

	private Context mContext;
	protected ArrayList<Attachment> attachments;
	private int mGridItemLayoutId;
	/**
	 * Kept from the constructor; the grid item layouts carry no selection mark, so nothing is
	 * drawn for it.
	 */
	private boolean mShowSelected;

	private int UNKNOWN_FILE_MARGIN;
	/**
	 * Side of a square cell in px; 0 leaves the size to the item layout.
	 */
	private int mAttachmentLength = 0;

	private boolean applyTheme = false;
	private int mViewId;
	private int mBgResId;

	public FileThumbnailAdapter(Context context, ArrayList<Attachment> attachments, int gridItemLayoutId,
			boolean showSelected) {
		mContext = context;
		this.attachments = attachments;
		mGridItemLayoutId = gridItemLayoutId;
		mShowSelected = showSelected;
		UNKNOWN_FILE_MARGIN = context.getResources().getDimensionPixelSize(R.dimen.file_icon_padding);
	}

	public void setAttachmentLength(int length) {
		mAttachmentLength = length;
	}

	/**
	 * The view with viewId in each newly inflated cell gets bgResId as background.
	 */
	public void setApplyTheme(int viewId, int bgResId) {
		applyTheme = true;
		mViewId = viewId;
		mBgResId = bgResId;
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public Attachment getItem(int position) {
		return attachments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mGridItemLayoutId, parent, false);
			if (mAttachmentLength != 0) {
				convertView.setLayoutParams(new AbsListView.LayoutParams(mAttachmentLength, mAttachmentLength));
			}
			if (applyTheme && mViewId != 0 && convertView.findViewById(mViewId) != null) {
				convertView.findViewById(mViewId).setBackgroundResource(mBgResId);
			}

			holder = new ViewHolder();
			holder.filename = (TextView) convertView.findViewById(R.id.filename);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.userInfo = convertView.findViewById(R.id.userinfo);
			TextUtil.setRobotoLight(holder.filename);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Attachment attachment = attachments.get(position);
		holder.previewPath = attachment.getPreviewFilePath();
		String filename = attachment.getName();
		holder.filename.setText(filename);
		int defaultFileIconResId = SolnerioUtil.getDefaultFileIconResource(filename);

		// The type icon with its name shows first; a preview, when there is one, replaces it.
		holder.filename.setVisibility(View.VISIBLE);
		holder.thumbnail.setPadding(UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN,
				UNKNOWN_FILE_MARGIN);
		ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
		holder.thumbnail.setImageResource(defaultFileIconResId);

		if (SolnerioUtil.isImageFile(attachment)) {
			File previewImage = new File(attachment.getPreviewFilePath());
			if (previewImage.exists()) {
				final ViewHolder fHolder = holder;
				ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(previewImage).toString()),
						holder.thumbnail, ImageUtil.getDefaultOptions(), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String s, View view) {
							}

							@Override
							public void onLoadingFailed(String s, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String s, View loadedView, Bitmap bitmap) {
								fHolder.thumbnail.setPadding(0, 0, 0, 0);
								fHolder.filename.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String s, View view) {
							}
						});
			} else {
				// No preview yet: make one from the downloaded file, or from the file waiting to be
				// sent, into the attachment's preview path.
				File source = null;
				if (!TextUtils.isEmpty(attachment.getLocalFilePath())) {
					source = new File(attachment.getLocalFilePath());
				}
				if (source == null || !source.exists()) {
					source = new File(attachment.getPendingToSendLocalFilePath());
				}
				if (source.exists()) {
					ImagePreviewHelper.newGenerateImagePreviewTask(holder, source.getAbsolutePath(),
							attachment.getPreviewFilePath()).execute();
				}
			}
		}
		holder.userInfo.setVisibility(View.GONE);
		return convertView;
	}

	public static class ViewHolder {
		public TextView filename;
		public View userInfo;
		public ImageView avatar;
		public ImageView thumbnail;
		public TextView userName;
		public String previewPath;
	}
}
