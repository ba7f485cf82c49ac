/*
 * Generates a thumbnail file from an image file in the background and then shows it in a
 * FileThumbnailAdapter view holder. doInBackground returns true only when the original exists and
 * ImagePreviewHelper finishes without throwing. onPostExecute loads the thumbnail through
 * ImageLoader, but only if the thumbnail file exists and the holder's previewPath is null or
 * equals this thumbnail path.
 */
package com.solnerio.task;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solnerio.CrashReport;
import com.solnerio.adapter.FileThumbnailAdapter;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.util.ImageUtil;

import java.io.File;

public class GenerateImagePreviewTask extends AsyncTask<Void, Void, Boolean> {

	private FileThumbnailAdapter.ViewHolder holder;
	private String originalImageFilePath;
	private String thumbnailFilePath;

	public GenerateImagePreviewTask(FileThumbnailAdapter.ViewHolder holder, String originalImageFilePath,
			String thumbnailFilePath) {
		this.holder = holder;
		this.originalImageFilePath = originalImageFilePath;
		this.thumbnailFilePath = thumbnailFilePath;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File f = new File(originalImageFilePath);
		boolean successful = false;
		// A missing original yields false without any generation attempt, so nothing is displayed.
		if (f != null && f.exists()) {

			try {
				ImagePreviewHelper.generatePreviewImage(thumbnailFilePath, originalImageFilePath);
				successful = true;

			} catch (Exception ex) {
				// Failures are reported as handled exceptions and the task returns false instead
				// of propagating them.
				CrashReport.logHandledException(ex);
				ex.printStackTrace();
			}
		}
		return successful;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			File f = new File(thumbnailFilePath);
			if (f != null && f.exists()) {
				// The holder may have been recycled or cleared by the time the task ends; one rebound
				// to another attachment is left alone.
				if (holder != null && holder.thumbnail != null
						&& (holder.previewPath == null || thumbnailFilePath.equals(holder.previewPath))) {
					// The file URI is percent-decoded before being handed to ImageLoader with the
					// default display options.
					ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(f).toString()), holder.thumbnail,
							ImageUtil.getDefaultOptions(),
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									if (holder != null) {
										if (holder.thumbnail != null) {
											// Only after the bitmap loads is the thumbnail's
											// padding removed and the filename label hidden; on
											// failure or cancel the view keeps its previous look.
											holder.thumbnail.setPadding(0, 0, 0, 0);
										}
										if (holder.filename != null) {
											holder.filename.setVisibility(View.GONE);
										}
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {

								}
							});
				}

			}
		}
	}
}
