/*
 * Plain holder for the views of a voice message row; VoiceViewRenderer fills its fields with
 * findViewById each time it binds a row.
 */
package com.solnerio.activity.messagelist.renderer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class VoiceViewHolder {
	public TextView sender;
	public View bubble;
	public TextView time;
	public ImageButton control;
	public ImageView audioAnim;
	public ImageView avatar;
	public TextView duration;
	public View divider;

}
