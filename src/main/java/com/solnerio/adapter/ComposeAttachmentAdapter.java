/*
 * Shows the files attached to a message being composed as grid cells, and decodes a scaled preview
 * for image files off the UI thread. For each file, getView chooses between a cached bitmap, a
 * file-type icon, or a new PreviewFileTask. The task either stores its result in the memory cache
 * or records the path as failed, then refreshes the data set so getView settles on the final
 * state. A per-path generating flag keeps one task per path at a time, and the remove button drops
 * the item and reports its path to the listener.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerio.util.ImageUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ComposeAttachmentAdapter extends BaseAttachmentAdapter {
	private LruCache<String, Bitmap> mMemCache;
	private static final String TAG = "ComposeAttachmentAdapter";
	/**
	 * Maps a path to true while a preview task runs for it. A missing entry or false lets getView
	 * start a new task.
	 */
	private HashMap<String, Boolean> mGeneratingPreviewFlag;
	/**
	 * Holds the paths whose decode returned null. For these, getView shows the file icon instead
	 * of retrying. clearCache does not empty this set.
	 */
	private HashSet<String> mFailedPreviewPaths = new HashSet<String>();
	private ComposeAttachmentListener mComposeAttachmentListener = null;
	private Resources res;
	private static int DEFAULT_ATTACHMENT_BG_COLOR ;
	public ComposeAttachmentAdapter(Context context, ArrayList<File> arrayList, ComposeAttachmentListener listener) {
		super(context, arrayList);
		res = context.getResources();
		// Max available VM memory.
		final long maxMemory = Runtime.getRuntime().maxMemory();
		
		// Size the memory cache at a tenth of the max VM memory.
		final int cacheSize = (int) (maxMemory * 0.1f);
		
		// Counted in bytes of bitmap data through sizeOf.
		mMemCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Each entry weighs the bitmap's pixel bytes, e.g. 200 rows of 800 bytes count as
				// 160000 against the limit.
				return value.getRowBytes() * value.getHeight();
			}
		};
		mGeneratingPreviewFlag =  new HashMap<String, Boolean>();
		mComposeAttachmentListener = listener;
		DEFAULT_ATTACHMENT_BG_COLOR = res.getColor(R.color.compose_attachment_default_icon_bg);
	}

	private static class ViewHolder {	
		TextView filename;
		ImageView thumbnail;
		ImageView defaultIcon;
		ProgressBar loadingView;
		View remove;
		View bottomBar;
	}
	
	/**
	 * Decodes one file in the background into a bitmap no larger than the thumbnail bounds, then
	 * updates the views captured in its PreviewTaskInfo on the UI thread.
	 */
	private class PreviewFileTask extends AsyncTask<PreviewTaskInfo, Integer, Bitmap>{
		PreviewTaskInfo info;
		@Override
		protected Bitmap doInBackground(PreviewTaskInfo... params) {
			// info is kept in a field because onPostExecute receives only the bitmap.
			info = params[0];
			LogUtil.e(TAG, "doInBackground info path " + info.path);
			return ImageUtil.getScaleDownBitmap(info.path, MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			LogUtil.e(TAG, "onPostExecute info path " + info.path);
			LogUtil.e(TAG, " bmp==null " + (result==null));
			if(result!=null){
				mMemCache.put(info.path, result);
				info.preview.setImageBitmap(result);
				info.preview.setVisibility(View.VISIBLE);
				info.defaultIcon.setVisibility(View.GONE);
				info.bottomBar.setBackgroundResource(R.drawable.compose_attachment_item_bottom_bar_gradient_bg_with_rounded_corner);
			} else {
				// Recording the failure stops getView from launching another task for this path.
				mFailedPreviewPaths.add(info.path);
				info.defaultIcon.setImageResource(SolnerioUtil.getDefaultFileIconResource(info.path));
				info.defaultIcon.setVisibility(View.VISIBLE);
				info.preview.setImageBitmap(null);
				info.preview.setBackgroundDrawable(res.getDrawable(R.drawable.compose_attachment_default_bg));
				info.preview.setVisibility(View.VISIBLE);
				info.preview.clearFocus();
				info.bottomBar.setBackgroundResource(R.drawable.compose_attachment_item_bottom_bar_bg_with_rounded_corner);
				
			}
			info.loadingView.setVisibility(View.GONE);
			LogUtil.e(TAG," loadingView.setVisibility(View.GONE)");
			
			// The flag is cleared and the data set refreshed, so getView runs again and serves the
			// bitmap from the cache, or the default icon if decoding failed.
			mGeneratingPreviewFlag.put(info.path, false);
			notifyDataSetChanged();
		}
	}
	
	private class PreviewTaskInfo {
		String path;
		ImageView preview;
		ImageView defaultIcon;
		ProgressBar loadingView;
		View bottomBar;
		PreviewTaskInfo(String path, ImageView preview, ImageView defaultIcon, ProgressBar loadingView, View bottomBar){
			this.path = path;
			this.preview = preview;
			this.defaultIcon = defaultIcon;
			this.loadingView = loadingView;
			this.bottomBar = bottomBar;
		}
	}
	/**
	 * Rows are recycled through ViewHolder tags. Each call resets visibility and backgrounds for
	 * the current file, because a recycled cell may still show another file's state.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final File file = items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.compose_attachment_grid_item, parent, false);
			holder = new ViewHolder();
			holder.filename = (TextView) convertView.findViewById(R.id.filename);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.thumbnail.clearFocus();
			holder.thumbnail.setFocusable(false);
			holder.defaultIcon = (ImageView) convertView.findViewById(R.id.default_icon);
			holder.remove = convertView.findViewById(R.id.remove_button);
			holder.loadingView = (ProgressBar) convertView.findViewById(R.id.loading);
			holder.bottomBar = convertView.findViewById(R.id.bottom_bar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.filename.setText(file.getName());

		int fileIconResId = SolnerioUtil.getDefaultFileIconResource(file.getName());
		
		// The spinner starts hidden and stays visible only for a decodable image that has no
		// cached preview and no recorded failure.
		holder.loadingView.setVisibility(View.GONE);
		if(SolnerioUtil.isAndroidSupportedImageDecodeFormat(file.getName())){
			//not display the media file until it's loaded
			
			holder.thumbnail.setVisibility(View.GONE);
			holder.loadingView.setVisibility(View.VISIBLE);
			Bitmap bmp = mMemCache.get(file.getAbsolutePath());
			
			holder.defaultIcon.setVisibility(View.GONE);
			holder.bottomBar.setBackgroundResource(R.drawable.compose_attachment_item_bottom_bar_gradient_bg_with_rounded_corner);
			if(bmp!=null){
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.thumbnail.setImageBitmap(bmp);
				holder.loadingView.setVisibility(View.GONE);
				
			} else if(!file.exists() || mFailedPreviewPaths.contains(file.getAbsolutePath())){
				holder.defaultIcon.setImageResource(fileIconResId);
				holder.defaultIcon.setVisibility(View.VISIBLE);
				holder.thumbnail.setImageBitmap(null);
				holder.thumbnail.setBackgroundDrawable(res.getDrawable(R.drawable.compose_attachment_default_bg));
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.loadingView.setVisibility(View.GONE);
				holder.bottomBar.setBackgroundResource(R.drawable.compose_attachment_item_bottom_bar_bg_with_rounded_corner);
			}else {
				// True when no task is recorded for the path or the last one has finished. While a
				// task runs, the cell keeps its spinner, and the finished task's refresh rebinds
				// it.
				boolean flag = mGeneratingPreviewFlag.get(file.getAbsolutePath())==null?true:!mGeneratingPreviewFlag.get(file.getAbsolutePath());
				if(flag){
					//only create a new asynctask when it's not generating
					PreviewFileTask task = new PreviewFileTask();
					// The flag is set before execute, so a rebind during decoding does not start a
					// second task for the same path.
					mGeneratingPreviewFlag.put(file.getAbsolutePath(), true);
					
					holder.thumbnail.setImageBitmap(null);
					holder.thumbnail.setBackgroundDrawable(res.getDrawable(R.drawable.compose_attachment_default_bg));
					holder.thumbnail.setVisibility(View.VISIBLE);
					task.execute(new PreviewTaskInfo(file.getAbsolutePath(), holder.thumbnail, holder.defaultIcon, holder.loadingView, holder.bottomBar));
				}
			}
		} else {
			holder.defaultIcon.setImageResource(fileIconResId);
			holder.defaultIcon.setVisibility(View.VISIBLE);
			holder.thumbnail.setImageBitmap(null);
			holder.thumbnail.setBackgroundDrawable(res.getDrawable(R.drawable.compose_attachment_default_bg));
			holder.thumbnail.setVisibility(View.VISIBLE);
			holder.thumbnail.clearFocus();
			holder.bottomBar.setBackgroundResource(R.drawable.compose_attachment_item_bottom_bar_bg_with_rounded_corner);
		}
		
		// The listener is replaced on each bind, so position is the one this cell was last bound
		// to.
		holder.remove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				File file = items.get(position);
				if(mComposeAttachmentListener != null){
					mComposeAttachmentListener.onAttachmentRemoved(file.getAbsolutePath());
				}
				// The listener is told first; then the item leaves the shared list and the grid is
				// refreshed.
				items.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	
	public interface ComposeAttachmentListener {
		public void onAttachmentRemoved(String path);
	}

	/**
	 * Drops all cached previews and clears the generating flags, so the next getView decodes the
	 * images again. Failed paths stay recorded.
	 */
	public void clearCache(){
		mMemCache.evictAll();
		mGeneratingPreviewFlag.clear();
	}
}
