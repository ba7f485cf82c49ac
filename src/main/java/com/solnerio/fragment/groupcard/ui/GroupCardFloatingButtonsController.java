/*
 * Controls the floating compose buttons over the card list. bindView finds the buttons and their
 * container and marks them shown; init then loads the slide animations and sets click handlers, so
 * bindView must come first. The compose button opens a compose screen for the current folder's
 * account when the state is an AccountFolderState, otherwise for the default send account. The
 * voice button opens recipient selection and tracks the click. Both handlers then slide the
 * buttons out, and both cast the context to BaseComposeActivity, so the component must live in
 * such an activity.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.widget.swiperefresh.UntouchableImageButton;
import com.wemail.R;

public class GroupCardFloatingButtonsController extends GroupCardComponent {

    private static final boolean ENABLE_COMPOSE_VOICE_MAIL = true;
    /**
     * When false, show and hide return at once and compose always uses the default send account.
     */
    private static final boolean USE_FLOATING_BUTTON = true;

    private static final boolean CONFIG_ASK_AGAIN_WHEN_ARCHIVING_SP_CARD = false;

    private UntouchableImageButton mBtnCompose;
    private UntouchableImageButton mBtnVoiceCompose;
    private Animation animSlideIn;
    private Animation animSlideOut;
    private View mFloatingBtnsContainer;

    /**
     * Visibility as last animated; show and hide start an animation only when this changes, so
     * repeated hide calls animate once.
     */
    private boolean mIsShowingFloatingBtns = true;

    private GroupCardGA mGA;

    public GroupCardFloatingButtonsController(Context context, GroupCardState state, GroupCardGA ga) {
        super(context, state);
        this.mGA = ga;
    }

    public void init() {
        animSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.quick_slide_in_from_bottom);
        animSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.quick_slide_out_to_bottom);

        mBtnCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseComposeActivity) getContext()).setSupportDraft(true);
                // send from default email account
                String accountName = AppConfigHelper.getDefaultSendAccount(getContext());

                // Example: in an account folder state, accountName becomes that account's email;
                // any other state keeps the default account.
                if (USE_FLOATING_BUTTON && getState() instanceof AccountFolderState) {
                    AccountFolderState mAccountFolderState = (AccountFolderState) getState();

                    // account name = current view email address
                    accountName = mAccountFolderState.getAccount().getEmail();
                }

                ((BaseComposeActivity) getContext()).showCompose(accountName, true);
                // Slides the buttons out after opening compose; the flag makes this a no-op if
                // they are already hidden.
                hideFloatingCompose();
            }
        });

        mBtnVoiceCompose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseComposeActivity) getContext()).goToSelectRecipients();
                hideFloatingCompose();

                mGA.trackButtonClick("menu_compose_voice_mail");
            }
        });
    }

    public void showFloatingCompose() {
        if (!USE_FLOATING_BUTTON) {
            return;
        }
        // The container is null before bindView, so showing then does nothing.
        if (mFloatingBtnsContainer != null && !mIsShowingFloatingBtns) {
            mIsShowingFloatingBtns = true;
            mFloatingBtnsContainer.startAnimation(animSlideIn);
        }
    }

    public void hideFloatingCompose() {
        if (!USE_FLOATING_BUTTON) {
            return;
        }
        if (mFloatingBtnsContainer != null && mIsShowingFloatingBtns) {
            mIsShowingFloatingBtns = false;
            // startAnimation only plays the slide; the view's visibility is not changed here.
            mFloatingBtnsContainer.startAnimation(animSlideOut);
        }
    }

    public void applyTheme() {
        // Null checks let the theme be applied before bindView.
        if (mBtnCompose != null) {
            ThemeManager.applyBackgroundResource(getContext(), mBtnCompose);
        }
        if (mBtnVoiceCompose != null) {
            ThemeManager.applyBackgroundResource(getContext(), mBtnVoiceCompose);
        }
    }

    public void bindView(View view) {
        mBtnCompose = (UntouchableImageButton) view.findViewById(R.id.floating_compose_btn);
        mBtnVoiceCompose = (UntouchableImageButton) view.findViewById(R.id.floating_voice_btn);
        mFloatingBtnsContainer = view.findViewById(R.id.floating_buttons);

        // In both branches only the compose button is shown and the voice button is gone.
        if (ENABLE_COMPOSE_VOICE_MAIL) {
            mBtnCompose.setVisibility(View.VISIBLE);
            mBtnVoiceCompose.setVisibility(View.GONE);
        } else {
            mBtnCompose.setVisibility(View.VISIBLE);
            mBtnVoiceCompose.setVisibility(View.GONE);
        }

        // A freshly bound layout counts as shown, so the next hide animates it out.
        mIsShowingFloatingBtns = true;
    }

    /**
     * False before bindView, since both buttons are then null.
     */
    public boolean isFloatingButtonsOnTouch() {
        return (mBtnCompose != null && mBtnCompose.isOnTouch())
                || (mBtnVoiceCompose != null && mBtnVoiceCompose.isOnTouch());
    }
}
