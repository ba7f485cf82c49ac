/*
 * Builds one inflated tile per attachment and adds the tiles as children of this LinearLayout.
 * Every tile shares one set of layout params. Tile size comes from setMaximumWidth or
 * setAttachmentLength, and it must be set before setupAttachmentContainer, because the params are
 * built once and then cached. Image attachments show a preview through ImageLoader or start
 * preview generation. Other attachments show a file-type icon, and the sender's name and avatar
 * appear when requested. Clicks reach the AttachmentListener through one shared click listener
 * that reads the attachment from the tile's tag.
 */
package com.solnerio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solnerio.adapter.FileThumbnailAdapter;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.model.Attachment;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import com.solnerio.constant.AppConst;

public class AttachmentContainer extends LinearLayout {

	private int NUM_OF_COLUMN;
	/**
	 * Side length of each tile in pixels. A value of 0 makes the tiles wrap their content.
	 */
	private int ATTACHMENT_LEN;
	private int ATTACHMENT_SPACING;

	private int SENDER_AVATAR_WIDTH;
	private int SENDER_AVATAR_HEIGHT;
	private int SENDER_AVATAR_FONT_SIZE;

	/**
	 * Created on first use and reused for every child. Later changes to ATTACHMENT_LEN do not
	 * reach this object once it exists.
	 */
	private LinearLayout.LayoutParams CHILD_LAYOUT_PARAMS;

	private boolean showSender = false;
	private ArrayList<Attachment> attachments;

	private Context mContext;
	private int UNKNOWN_FILE_MARGIN;

	public AttachmentContainer(Context context) {
		super(context);
		initView(context);
	}

	public AttachmentContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AttachmentContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.mContext = context;
		NUM_OF_COLUMN = mContext.getResources().getInteger(R.integer.attachment_per_row);
		SENDER_AVATAR_WIDTH = mContext.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_sender_avatar_width);
		SENDER_AVATAR_HEIGHT = mContext.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_sender_avatar_height);
		SENDER_AVATAR_FONT_SIZE = (int) (SENDER_AVATAR_WIDTH * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);

		ATTACHMENT_SPACING = context.getResources().getDimensionPixelSize(R.dimen.attachment_spacing);
		// Field initializers run before the constructor body, so the null initializer of
		// mOnClickListener does not overwrite this assignment. The tag check skips views whose tag
		// is not an Attachment.
		mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mAttachmentListener != null && v.getTag() != null && v.getTag() instanceof Attachment) {
					mAttachmentListener.onAttachmentClick((Attachment) v.getTag());
				}
			}
		};
	}

	public void setMaximumWidth(int container_width) {
		// Integer arithmetic. For example, spacing 8, width 400 and 4 columns give (16 + 400) / 4
		// - 16 = 104 - 16 = 88. A column count of 0 would throw ArithmeticException.
		ATTACHMENT_LEN = (ATTACHMENT_SPACING * 2 + container_width) / NUM_OF_COLUMN - ATTACHMENT_SPACING * 2;
	}
	
	public void setAttachmentLength(int attachmentLen) {
		ATTACHMENT_LEN = attachmentLen;
	}

	private LayoutInflater getInflater() {
		return (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private LinearLayout.LayoutParams getLayoutParam() {
		if (CHILD_LAYOUT_PARAMS == null) {
			CHILD_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
					ATTACHMENT_LEN != 0 ? ATTACHMENT_LEN : ViewGroup.LayoutParams.WRAP_CONTENT,
					ATTACHMENT_LEN != 0 ? ATTACHMENT_LEN : ViewGroup.LayoutParams.WRAP_CONTENT);
			// The right margin is spacing minus half the spacing, so odd values still add up. A
			// spacing of 5 gives 2 on the left and 3 on the right.
			CHILD_LAYOUT_PARAMS
					.setMargins(ATTACHMENT_SPACING / 2, ATTACHMENT_SPACING / 2, ATTACHMENT_SPACING
							- ATTACHMENT_SPACING / 2, ATTACHMENT_SPACING / 2);
			// Weight 1 lets the tiles share any leftover space equally.
			CHILD_LAYOUT_PARAMS.weight = 1.0f;
		}

		return CHILD_LAYOUT_PARAMS;
	}

	public void setupAttachmentContainer(ArrayList<Attachment> attachments, boolean showSender) {
		this.attachments = attachments;
		this.showSender = showSender;
		addAttachments(attachments);
	}

	private void addAttachments(ArrayList<Attachment> attachments) {
		// Clearing first means a repeated setup replaces the tiles instead of adding more.
		removeAllViews();
		View view;
		for (Attachment attachment : attachments) {
			view = getView(attachment);
			view.setLayoutParams(getLayoutParam());
			if (mOnClickListener != null) {
				view.setOnClickListener(mOnClickListener);
			}
			addView(view);
			// The shared click listener reads this tag to find the clicked attachment.
			view.setTag(attachment);
		}
	}

	public View getView(Attachment attachment) {
		// A FileThumbnailAdapter holder is filled so ImagePreviewHelper's task can update this
		// tile's views.
		FileThumbnailAdapter.ViewHolder fHolder = new FileThumbnailAdapter.ViewHolder();
		View convertView = getInflater().inflate(R.layout.bubble_attachment_grid_item, this, false);
		convertView.findViewById(R.id.attachment_gridview).setBackgroundResource(ThemeManager.getTheme(mContext)
				.getAttachmentBorderDrawable());
		fHolder.filename = (TextView) convertView.findViewById(R.id.filename);
		fHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
		fHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
		fHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
		fHolder.userInfo = convertView.findViewById(R.id.userinfo);
		UNKNOWN_FILE_MARGIN = mContext.getResources().getDimensionPixelSize(R.dimen.file_icon_padding);
		final String filename = attachment.getName();
		fHolder.filename.setText(filename);
		TextUtil.setRobotoLight(fHolder.filename);
		int defaultFileIconResId = SolnerioUtil.getDefaultFileIconResource(filename);
		// next section for the thumbnail
		if (SolnerioUtil.isImageFile(attachment)) {
			String previewImageLocalUri = attachment.getPreviewFilePath();
			File previewImage = new File(previewImageLocalUri);
			// Records whether the preview file itself exists. The fallbacks below only choose a
			// source for generating one.
			boolean previewCreated = previewImage.exists();
			// Sources are tried in this order: the preview file, then the local file, then the
			// pending-to-send file.
			if (!previewImage.exists() && !TextUtils.isEmpty(attachment.getLocalFilePath())) {
				previewImage = new File(attachment.getLocalFilePath());
			}
			// our preview file don't exist if download not done.
			if (!previewImage.exists()) {
				previewImage = new File(attachment.getPendingToSendLocalFilePath());
			}
			if (previewImage.exists()) {
				fHolder.filename.setVisibility(View.VISIBLE);
				// The padded file icon shows as a placeholder until the preview loads. The loader
				// listener then removes the padding and hides the file name.
				fHolder.thumbnail.setPadding(UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN,
						UNKNOWN_FILE_MARGIN);
				fHolder.thumbnail.setImageResource(defaultFileIconResId);
				if (previewCreated) {
					String imageUri = Uri.fromFile(previewImage).toString();
					imageUri = Uri.decode(imageUri);
					ImageLoader.getInstance().displayImage(imageUri, fHolder.thumbnail, ImageUtil.getDefaultOptions(),
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String k, View v) {
								}

								@Override
								public void onLoadingFailed(String k, View v, com.nostra13.universalimageloader.core.assist.FailReason reason) {
								}

								@Override
								public void onLoadingComplete(String k, View v, Bitmap loadedImage) {
									fHolder.thumbnail.setPadding(0, 0, 0, 0);
									fHolder.filename.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingCancelled(String k, View v) {
								}

							});
				} else {
					// generate preview
					String imageLocalUri = previewImage.getAbsolutePath();
					// Builds the preview at the attachment's preview path from whichever source
					// file was found.
					ImagePreviewHelper
							.newGenerateImagePreviewTask(fHolder, imageLocalUri, attachment.getPreviewFilePath())
							.execute();
				}
			} else {
				fHolder.filename.setVisibility(View.VISIBLE);
				fHolder.thumbnail.setPadding(UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN,
						UNKNOWN_FILE_MARGIN);
				fHolder.thumbnail.setImageResource(defaultFileIconResId);
			}
		} else {
			fHolder.filename.setVisibility(View.VISIBLE);
			fHolder.thumbnail.setPadding(UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN, UNKNOWN_FILE_MARGIN,
					UNKNOWN_FILE_MARGIN);
			fHolder.thumbnail.setImageResource(defaultFileIconResId);
		}
		if (showSender) {
			fHolder.userInfo.setVisibility(View.VISIBLE);
			// Reads the sender from the attachment's message, so showSender needs that message and
			// its sender to be present.
			fHolder.userName.setText(attachment.getMessage().getFrom().getName());
			fHolder.avatar.setImageBitmap(SolnerioUtil.getAvatarBitmap(mContext, attachment.getMessage().getFrom(),
					SENDER_AVATAR_WIDTH, SENDER_AVATAR_HEIGHT, SENDER_AVATAR_FONT_SIZE, true));
		} else {
			fHolder.userInfo.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static interface AttachmentListener {
		void onAttachmentClick(Attachment attachment);
	}

	private AttachmentListener mAttachmentListener = null;
	private View.OnClickListener mOnClickListener = null;

	/**
	 * Existing tiles get the shared click listener again. It checks mAttachmentListener at click
	 * time, so a listener set after the tiles exist still receives clicks.
	 */
	public void setAttachmentListener(AttachmentListener l) {
		mAttachmentListener = l;
		int num = getChildCount();
		if (num > 0 && mOnClickListener != null) {
			for (int i = 0; i < num; i++) {
				View v = getChildAt(i);
				v.setOnClickListener(mOnClickListener);
			}

		}
	}
}
