/*
 * Shows and hides the bottom action panel and its individual buttons, optionally animated.
 * bindView must run before any other call. setAnimationHelper must run before any call with anim
 * true, since both supply fields those methods use.
 */
package com.solnerio.activity.messagelist;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.solnerio.activity.messagelist.animation.ReplyAnimationHelper;
import com.solnerio.theme.ThemeManager;
import com.wemail.R;

/**
 * In charge of the bottom button panel
 */
public class MessageListButtonPanel {

	private static final String TAG = "MessageListButtonPanel";

	// layout
	private View bottomButtonsView;

	private ImageButton forwardBtn;

	private ImageButton replyAllBtn;

	private ImageButton voiceBtn;

	private ImageButton replyBtn;

	ReplyAnimationHelper mAnimHelper;

	public void setAnimationHelper(ReplyAnimationHelper animHelper) {
		mAnimHelper = animHelper;
	}

	/**
	 * Looks up the panel and four buttons in the activity's layout and applies the theme
	 * background to each button.
	 */
	public void bindView(Activity activity) {

		bottomButtonsView = activity.findViewById(R.id.action_menu);

		replyBtn = getIB(activity, R.id.reply_btn);
		replyAllBtn = getIB(activity, R.id.reply_all_btn);
		voiceBtn = getIB(activity, R.id.voice_btn);
		forwardBtn = getIB(activity, R.id.forward_btn);

		ThemeManager.applyBackgroundResource(activity, replyBtn);
		ThemeManager.applyBackgroundResource(activity, replyAllBtn);
		ThemeManager.applyBackgroundResource(activity, voiceBtn);
		ThemeManager.applyBackgroundResource(activity, forwardBtn);

	}

	/**
	 * The animation starts before the panel is made visible; the visibility change applies either
	 * way.
	 */
	public void showPanel(boolean anim) {
		if (anim) {
			bottomButtonsView.startAnimation(mAnimHelper.getButtonSlideIn());
		}
		bottomButtonsView.setVisibility(View.VISIBLE);
	}

	/**
	 * With anim true, only the slide-out animation starts and visibility is left unchanged here;
	 * without it, the panel is hidden at once.
	 */
	public void hidePanel(boolean anim) {
		if (anim) {
			bottomButtonsView.startAnimation(mAnimHelper.getButtonSlideOut());
		} else {
			bottomButtonsView.setVisibility(View.GONE);
		}
	}

	public void hideReplyAllBtn() {
		hideBtn(replyAllBtn);
	}

	public void hideReplyBtn() {
		hideBtn(replyBtn);
	}

	public void hideVoiceBtn() {
		hideBtn(voiceBtn);
	}

	public void showReplyAllBtn(boolean anim) {
		showBtn(replyAllBtn, anim);
	}

	public void showReplyBtn(boolean anim) {
		showBtn(replyBtn, anim);
	}

	public void showVoiceBtn(boolean anim) {
		showBtn(voiceBtn, anim);
	}

	/**
	 * The view is made visible before its fade-in starts; hiding a single button never animates.
	 */
	private void showBtn(View view, boolean anim) {
		view.setVisibility(View.VISIBLE);
		if (anim) {
			view.startAnimation(mAnimHelper.getButtonQuickFadeIn());
		}
	}

	private void hideBtn(View view) {
		view.setVisibility(View.GONE);
	}

	private ImageButton getIB(Activity activity, int id) {
		return (ImageButton) activity.findViewById(id);
	}
}
