/*
 * Builds an avatar drawable for a Member in the background and sets it as the action bar logo when
 * it is ready.
 */
package com.solnerio.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;

import com.solnerio.model.Member;
import com.solnerio.util.SolnerioUtil;

import java.lang.ref.WeakReference;

/**
 * AsyncTask to load action bar logo
 * 
 */
public class LoadActionBarLogoTask extends AsyncTask<Member, Void, Drawable> {

	/**
	 * Held weakly so a pending task does not keep the action bar alive; once it has been
	 * collected, the result is dropped.
	 */
	private final WeakReference<ActionBar> actionBarReference;
	private Context context;

	private Member member;

	public LoadActionBarLogoTask(Context context, ActionBar actionBar) {
		this.actionBarReference = new WeakReference<ActionBar>(actionBar);
		this.context = context;
	}

	@Override
	protected Drawable doInBackground(Member... params) {
		// Only the first Member is used, so executing with no arguments throws
		// ArrayIndexOutOfBoundsException; a null drawable leaves the logo unchanged.
		member = params[0];
		return SolnerioUtil.getActionBarAvatarDrawable(context, member);
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if (actionBarReference == null) {
			return;
		}
		if (drawable != null) {
			ActionBar actionBar = actionBarReference.get();
			if (actionBar != null) {
				actionBar.setLogo(drawable);
			}
		}
	}
}
