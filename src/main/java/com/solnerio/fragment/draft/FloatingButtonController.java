/*
 * Drives the two floating compose buttons of the draft screen. bindView must run first, to find
 * the buttons and their container and mark them shown. init then loads the slide animations and
 * sets the click listeners. Show and hide only animate when the tracked flag changes, so repeated
 * calls do nothing. Both clicks hand off to the activity and slide the buttons out.
 */
package com.solnerio.fragment.draft;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.widget.swiperefresh.UntouchableImageButton;
import com.wemail.R;

public class FloatingButtonController {
    private BaseComposeActivity mActivity;
    private UntouchableImageButton mBtnCompose;
    private UntouchableImageButton mBtnVoiceCompose;
    private View mFloatingBtnsContainer;

    private Animation animSlideIn;
    private Animation animSlideOut;
    /**
     * Tracks whether the container was last slid in. It starts true, which matches bindView.
     */
    private boolean mIsShowingFloatingBtns=true;
    private Theme mTheme;
    public FloatingButtonController(BaseComposeActivity activity,Theme theme){
        mActivity = activity;
        mTheme = theme;
    }
    /**
     * Must follow bindView, since it sets listeners on the buttons found there.
     */
    public void init(){
        animSlideIn = AnimationUtils.loadAnimation(mActivity, R.anim.quick_slide_in_from_bottom);
        animSlideOut = AnimationUtils.loadAnimation(mActivity, R.anim.quick_slide_out_to_bottom);
        mBtnCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The draft flag is set before the compose screen is shown.
                mActivity.setSupportDraft(true);
                mActivity.showCompose(true);
                hideFloatingCompose();
            }
        });
        mBtnVoiceCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.goToSelectRecipients();
                hideFloatingCompose();
            }
        });
    }

    public void showFloatingCompose(){
        // The container is null until bindView runs, so earlier calls are no-ops.
        if(mFloatingBtnsContainer != null){
            if(!mIsShowingFloatingBtns) {
                mIsShowingFloatingBtns = true;
                mFloatingBtnsContainer.startAnimation(animSlideIn);
            }
        }
    }
    public void hideFloatingCompose(){
        if(mFloatingBtnsContainer != null) {
            if (mIsShowingFloatingBtns) {
                mIsShowingFloatingBtns = false;
                mFloatingBtnsContainer.startAnimation(animSlideOut);
            }
        }
    }
    public void applyTheme(){
        // Each button is null-checked, so this may run before bindView.
        if(mBtnCompose!=null) {
            ThemeManager.applyBackgroundResource(mActivity, mBtnCompose);
        }
        if(mBtnVoiceCompose!=null) {
            ThemeManager.applyBackgroundResource(mActivity, mBtnVoiceCompose);
        }
    }
    public void bindView(View view){
        mBtnCompose = (UntouchableImageButton)view.findViewById(R.id.floating_compose_btn);
        mBtnVoiceCompose = (UntouchableImageButton)view.findViewById(R.id.floating_voice_btn);
        mFloatingBtnsContainer = view.findViewById(R.id.floating_buttons);
        // A freshly inflated view has the container in place, so the compose button is made
        // visible and the flag reset to shown.
        mBtnCompose.setVisibility(View.VISIBLE);
        mIsShowingFloatingBtns = true;
    }
}
