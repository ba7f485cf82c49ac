/*
 * Loads three view animations once, at construction, and hands them out through getters; the
 * caller starts them on its own views. The slide-out and slide-in animations report their end to
 * the Callback given to the constructor, so the caller learns when each finishes. The quick
 * fade-in has no listener.
 */
package com.solnerio.activity.messagelist.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.wemail.R;

public class ReplyAnimationHelper extends BaseAnimationHelper {
	Animation buttonSlideOut;
	Animation buttonSlideIn;
	Animation buttonQuickFadeIn;
	Callback mCallback;

	public ReplyAnimationHelper(Context context, Callback realCallback) {
		super(context);
		mCallback = realCallback;
		// Runs after mCallback is set, because the end listeners registered in init call it.
		init();
	}

	private void init() {
		buttonSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.button_slide_out);
		buttonSlideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mCallback.onButtonSlideOutEnd();
			}
		});
		buttonSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.btn_slide_in_from_bottom);
		buttonSlideIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mCallback.onButtonSlideInEnd();
			}
		});
		buttonQuickFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.quick_fade_in);
	}

	public Animation getButtonQuickFadeIn() {
		return buttonQuickFadeIn;
	}

	public Animation getButtonSlideOut() {
		return buttonSlideOut;
	}

	public Animation getButtonSlideIn() {
		return buttonSlideIn;
	}

	/**
	 * Receives end-of-animation events; each method is called from the listener of the matching
	 * animation when it finishes.
	 */
	public interface Callback {
		void onButtonSlideInEnd();

		void onButtonSlideOutEnd();
	}

}
