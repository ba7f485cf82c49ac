package com.solnerio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AvatarHelper;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.model.MediaAttachmentInfo;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.roundedImageView.RoundedImageView;
import com.wemail.R;

import java.io.File;
import com.solnerio.constant.AppConst;

public class AttachmentGridItem extends BaseAttachmentItem {

	private TextView mFileNameTextView; 
	private ImageView mThumbnailImageView;
	private TextView mSenderNameTextView;
	private RoundedImageView mAvatarImageView;
	private View mUserInfoView;
	
	private View mFrame;
	
	private BottomRightRoundedView mAccountIndicator;

	private static final int NOT_DOWNLOADED = 0;

	private static final int DOWNLOADING = 1;

	private static final int DOWNLOADED = 2;

	private LayoutInflater mInflater;

	private OnAttachmentClickListener mListener;

	/**
	 * Static, so all tiles share it. setAttachmentInfo assigns it right before updateAttachment
	 * reads it.
	 */
	private static int STATUS = NOT_DOWNLOADED;

	private ImageView defaultIcon;

	public AttachmentGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AttachmentGridItem(Context context) {
		this(context, null, 0);
	}

	// display options for attachment thumbnail.
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(120)).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
	
	/**
	 * Inflates attachment_grid_item into this view and looks up its child views. Theme resources
	 * are applied here and again in setStyle.
	 */
	@Override
	protected void init(Context context) {
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.attachment_grid_item, this);
		
		Theme theme = ThemeManager.getTheme(context);
		
		mFileNameTextView = (TextView) findViewById(R.id.filename);
		mFileNameTextView.setTextColor(theme.getAttachmentFileNameTextColor());
		mThumbnailImageView = (ImageView) findViewById(R.id.thumbnail);
		mSenderNameTextView = (TextView) findViewById(R.id.user_name);
		mSenderNameTextView.setTextColor(theme.getAttachmentUserNameTextColor());
		mAvatarImageView = (RoundedImageView) findViewById(R.id.avatar);
		
		mUserInfoView = findViewById(R.id.userinfo);
		mUserInfoView.setBackgroundResource(theme.getAttachmentBottomBackground());
		
		defaultIcon = (ImageView) findViewById(R.id.default_icon);
		
		// set grid frame/highlight drawable
		mFrame = findViewById(R.id.frame);
		mFrame.setBackgroundResource(theme.getAttachmentGridFrameDrawable());
		
		mAccountIndicator = (BottomRightRoundedView) findViewById(R.id.account_indicator);
	}

	@Override
	public void setStyle(Theme theme) {
		mThumbnailImageView.setBackgroundResource(theme.getAttachmentBorderDrawable());
		mFrame.setBackgroundResource(theme.getAttachmentGridFrameDrawable());
		mUserInfoView.setBackgroundResource(theme.getAttachmentBottomBackground());
		mSenderNameTextView.setTextColor(theme.getAttachmentUserNameTextColor());
		mFileNameTextView.setTextColor(theme.getAttachmentFileNameTextColor());
	}

	public static interface OnAttachmentClickListener {
		void onDownloadedClick(View v);

		void onNotDownloadClick(View v);
	}

	@Override
	public void setAttachmentInfo(MediaAttachmentInfo info, DataSource datasource) {

		mFileNameTextView.setText(info.filename);
		mSenderNameTextView.setText(info.from.getEmail());
		TextUtil.setRobotoLight(mFileNameTextView);
		TextUtil.setRobotoLight(mSenderNameTextView);
		int avatarWidth = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_sender_avatar_width);
		int avatarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_sender_avatar_height);
		// The avatar font size is derived from the avatar width using the shared ratio, so the
		// letters scale with the dimension resource.
		int fontSize = (int) (avatarWidth * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);
		AvatarHelper.getInstance().displayAvatar(info.from, avatarWidth, avatarHeight, fontSize, false, mAvatarImageView);
		
		File f = new File(info.path);
		// Download state depends only on whether the file exists at info.path.
		if (f.exists()) {
			STATUS = DOWNLOADED;
		} else {
			STATUS = NOT_DOWNLOADED;
		}

		updateAttachment(info);
	}

	protected void updateAttachment(MediaAttachmentInfo info) {
		String previewImageLocalUri = null;
		// The preview path stays null for non-image files. The DOWNLOADED branch only builds a
		// File from it after the same image check, so null never reaches new File.
		if (SolnerioUtil.isImageFile(info.mimeType, info.filename)) {
			previewImageLocalUri = ImagePreviewHelper.getPreviewImagePath(info.account, info.folder, info.uid,
					info.filename);
		}

		updateAttachment(info.filename, previewImageLocalUri, info.mimeType);
	}

	private void updateAttachment(final String filename, String previewImageLocalUri, String mimeType) {
		String imageUriString = null;
		File file = null;
		// NOT_DOWNLOADED and DOWNLOADING leave imageUriString null, which selects the icon path
		// below.
		switch (STATUS) {
		case NOT_DOWNLOADED:
		case DOWNLOADING:
			mFileNameTextView.setVisibility(View.VISIBLE);
			break;
		case DOWNLOADED: {
			if (SolnerioUtil.isImageFile(mimeType, filename)) {
				file = new File(previewImageLocalUri);
				if (file.exists()) {
					// The file URI is decoded, so percent escapes such as %20 turn back into plain
					// characters before ImageLoader uses the string.
					imageUriString = Uri.decode(Uri.fromFile(file).toString());
				} else {
					mFileNameTextView.setVisibility(View.VISIBLE);
				}
			} else {
				mFileNameTextView.setVisibility(View.VISIBLE);
			}
			break;
		}
		}
		if (TextUtils.isEmpty(imageUriString)) {
			int iconResourceId = SolnerioUtil.getDefaultFileIconResource(filename);
			imageUriString = "drawable://" + iconResourceId;
			mFileNameTextView.setText(filename);
			defaultIcon.setImageResource(iconResourceId);
			
			defaultIcon.setVisibility(View.VISIBLE);
			mThumbnailImageView.setImageResource(ThemeManager.getTheme(getContext()).getAttachmentDefaultIconBgColor());
		} else {
			// The file name is cleared when a real preview will load, but its visibility is left
			// unchanged.
			mFileNameTextView.setText("");
		}
		
		ImageLoader.getInstance().displayImage(imageUriString, mThumbnailImageView,
				displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedBitmap) {
						// For the icon URI, the file name and default icon are shown again, and
						// the thumbnail is set back to the theme background. A real image hides
						// the default icon.
						if(imageUri.startsWith("drawable://")) {
							mFileNameTextView.setVisibility(View.VISIBLE);
							mFileNameTextView.setText(filename);
							
							defaultIcon.setVisibility(View.VISIBLE);
							mThumbnailImageView.setImageResource(ThemeManager.getTheme(getContext()).getAttachmentDefaultIconBgColor());
						} else {
							defaultIcon.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	@Override
	public void hideAccountIndicator() {
		// The indicator is checked for null because findViewById returns null when the layout
		// lacks that view.
		if (mAccountIndicator != null) {
			mAccountIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void showAccountIndicator(int accountColor) {
		if (mAccountIndicator != null) {
			mAccountIndicator.setViewColor(accountColor);
			mAccountIndicator.setVisibility(View.VISIBLE);
		}
	}

}
