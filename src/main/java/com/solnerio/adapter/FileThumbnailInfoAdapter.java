/*
 * Lists an attachment's file names as rows, each showing its name over a file-type icon. For names
 * in an image format Android can decode, it loads a locally stored preview image with Universal
 * Image Loader and, once the load completes, drops the icon padding and hides the name. The
 * constructor fixes the context, the message identifiers and the backing list; the theme setters
 * only affect rows inflated after they are called. Rows are recycled through a ViewHolder tag, and
 * each branch of getView resets padding, name visibility and image, so a reused row keeps nothing
 * from the file it showed before.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.solnerio.constant.AppConst;

public class FileThumbnailInfoAdapter extends ArrayAdapter<String> {

	private static final String TAG = "FileThumbnailAdapter";
	/**
	 * Padding in pixels around the file-type icon, re-read from the file_icon_padding dimension on
	 * every getView call.
	 */
	private int UNKNOWN_FILE_MARGIN;
	private Context mContext;
	private String mAccountEmail;
	private String mFolder;
	private long mMessageUid;
	/**
	 * Backing list, stored by reference: getCount, getItem and getView all read it, not
	 * ArrayAdapter's own storage.
	 */
	List<String> mFilenames;

	boolean show_sender = false;

	/**
	 * Set by either theme setter and read only when a row is first inflated.
	 */
	boolean applyTheme = false;

	private int mViewId;
	private int mBgResId = 0;
	private int mBgColorResId;
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).build();

	private int mItemLayoutRes;
	private int SENDER_AVATAR_WIDTH;
	private int SENDER_AVATAR_HEIGHT;
	private int SENDER_AVATAR_FONT_SIZE;

	/**
	 * The account, folder and uid are passed to ImagePreviewHelper to build each image's preview
	 * path.
	 */
	public FileThumbnailInfoAdapter(Context context, String accountEmail,
			long messageUid, String folder, List<String> filenames,
			int itemLayoutRes) {
		super(context, itemLayoutRes);
		mContext = context;
		mAccountEmail = accountEmail;
		mFolder = folder;
		mMessageUid = messageUid;
		mFilenames = filenames;
		show_sender = false;
		mItemLayoutRes = itemLayoutRes;
		SENDER_AVATAR_WIDTH = context.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_sender_avatar_width);
		SENDER_AVATAR_HEIGHT = context.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_sender_avatar_height);
		// Width times the ratio, truncated to an int: if the ratio were 0.4, a 50 px width would
		// give a font size of 20.
		SENDER_AVATAR_FONT_SIZE = (int) (SENDER_AVATAR_WIDTH * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);
	}

	/**
	 * The account and folder stay null and the uid stays 0, and getView still passes these to the
	 * preview path lookup.
	 */
	public FileThumbnailInfoAdapter(Context context,
			ArrayList<String> filenames, int itemLayoutRes, boolean show_sender) {
		super(context, itemLayoutRes);
		mContext = context;
		mFilenames = filenames;
		this.show_sender = show_sender;
		mItemLayoutRes = itemLayoutRes;
		SENDER_AVATAR_WIDTH = context.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_sender_avatar_width);
		SENDER_AVATAR_HEIGHT = context.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_sender_avatar_height);
		SENDER_AVATAR_FONT_SIZE = (int) (SENDER_AVATAR_WIDTH * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);
	}

	public void setApplyTheme(int viewId, int bgResId) {
		applyTheme = true;
		mViewId = viewId;
		mBgResId = bgResId;
	}

	/**
	 * The color is used only while mBgResId is 0, so after setApplyTheme with a nonzero drawable,
	 * this color has no effect.
	 */
	public void setApplyThemeColor(int viewId, int bgColorResId) {
		applyTheme = true;
		mViewId = viewId;
		mBgColorResId = bgColorResId;
	}

	@Override
	public int getCount() {
		return mFilenames.size();
	}

	@Override
	public String getItem(int position) {
		return mFilenames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String filename = mFilenames.get(position);
		ViewHolder holder;
		if (convertView == null) {

			convertView = getInflater().inflate(mItemLayoutRes, parent, false);
			// The background is set only on inflation, so recycled rows keep whatever theme was
			// active when they were created.
			if (applyTheme) {
				if (mViewId != 0 && convertView.findViewById(mViewId) != null) {
					if (mBgResId != 0) {
						convertView.findViewById(mViewId).setBackgroundResource(
								mBgResId);
					} else {
						convertView.findViewById(mViewId).setBackgroundColor(
								mContext.getResources().getColor(mBgColorResId));
					}

				}
			}

			holder = new ViewHolder();
			holder.filename = (TextView) convertView.findViewById(R.id.filename);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.userInfo = convertView.findViewById(R.id.userinfo);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UNKNOWN_FILE_MARGIN = mContext.getResources().getDimensionPixelSize(
				R.dimen.file_icon_padding);
		holder.filename.setText(filename);
		final int defaultResource = SolnerioUtil
				.getDefaultFileIconResource(filename);
		// Only decodable image formats try a preview; every other name goes straight to the icon.
		if (SolnerioUtil.isAndroidSupportedImageDecodeFormat(filename)) {
			String previewPath = ImagePreviewHelper.getPreviewImagePath(
					mAccountEmail, mFolder, mMessageUid, filename);
			File f = new File(previewPath);
			// Until the preview loads, the row shows the padded icon and the name, the same as a
			// non-image row.
			if (f.exists()) {
				holder.filename.setVisibility(View.VISIBLE);
				holder.thumbnail.setPadding(UNKNOWN_FILE_MARGIN,
						UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN,
						UNKNOWN_FILE_MARGIN);
				holder.thumbnail.setImageResource(defaultResource);
				// Final copy for the listener, which resets this holder's padding and hides its
				// name once the bitmap arrives.
				final ViewHolder fHolder = holder;
				// Show the icon first; swap to the full preview once it loads
				ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(f).toString()),
						holder.thumbnail, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String s, View view) {

							}

							@Override
							public void onLoadingFailed(String s, View view,
									FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String s,
									View loadedView, Bitmap bitmap) {
								fHolder.thumbnail.setPadding(0, 0, 0, 0);
								fHolder.filename.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String s, View view) {

							}
						});
			} else {
				// No preview exists, so any load still running for this recycled ImageView is
				// cancelled before it can replace the icon.
				ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
				holder.filename.setVisibility(View.VISIBLE);
				holder.thumbnail.setPadding(UNKNOWN_FILE_MARGIN,
						UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN,
						UNKNOWN_FILE_MARGIN);
				holder.thumbnail.setImageResource(defaultResource);
			}
		} else {
			// Cancels a load started when this recycled view showed an image file, so a stale
			// preview cannot overwrite the icon.
			ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
			holder.filename.setVisibility(View.VISIBLE);
			holder.thumbnail.setPadding(UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN,
					UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN);
			holder.thumbnail.setImageResource(defaultResource);
		}
		// The sender area is hidden on every row, whichever constructor was used.
		holder.userInfo.setVisibility(View.GONE);
		return convertView;
	}

	private LayoutInflater getInflater() {
		return (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Holds the child views found once at inflation, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView filename;
		View userInfo;
		ImageView avatar;
		ImageView thumbnail;
		TextView userName;

	}
}
