/*
 * Holds the Context that subclasses use to load animations and other resources.
 */
package com.solnerio.activity.messagelist.animation;

import android.content.Context;

public class BaseAnimationHelper {
	private Context mContext;

	public BaseAnimationHelper(Context c) {
		mContext = c;
	}

	protected Context getContext() {
		return mContext;
	}
}
