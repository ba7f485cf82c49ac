/*
 * Keeps the discard and swiping flags in the shared GroupCardState in step with nested start and
 * stop calls, and fills the developer-channel label. Each mode is counted, so overlapping
 * operations keep its flag on until each has ended; stop calls at zero are ignored. A stop of
 * swiping that leaves the count at zero posts an AutoloadState event on the state's scope.
 */
package com.solnerio.fragment.groupcard;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.logging.events.AutoloadState;
import com.wemail.R;

public class GroupCardUiController extends GroupCardComponent {

    private int mDiscardingCount = 0;
    private int mSwipingCount = 0;

    public GroupCardUiController(Context context, GroupCardState state) {
        super(context, state);
    }

    /**
     * The label shows the dev channel text and app version only when DEVELOPER_MODE is on;
     * otherwise it is removed from the layout.
     */
    public void initDevMode(View rootView) {
        TextView releaseModeTV = (TextView) rootView.findViewById(R.id.release_mode);

        if (SolnerioApplication.DEVELOPER_MODE) {
            String appVersion = SolnerioApplication.getInstance().getPackageVersionName();
            releaseModeTV.setText(getString(R.string.dev_channel) + " " + appVersion);
            releaseModeTV.setVisibility(View.VISIBLE);

        } else {
            releaseModeTV.setVisibility(View.GONE);
        }
    }

    public void setDiscardMode(boolean discardMode) {
        getState().isDiscardMode = discardMode;

        // Two true calls then one false leave the count at 1 and the flag true; a second false
        // brings it to 0 and clears the flag.
        if (discardMode) {
            mDiscardingCount++;
        } else {
            if (mDiscardingCount > 0) {
                mDiscardingCount--;
            }
        }

        if (mDiscardingCount == 0) {
            getState().isDiscardMode = false;
        } else {
            getState().isDiscardMode = true;
        }
    }

    public void setSwipingMode(boolean swipingMode) {
        if (swipingMode) {
            mSwipingCount++;
        } else {
            if (mSwipingCount > 0) {
                mSwipingCount--;
            }
        }

        if (mSwipingCount == 0) {
            getState().isSwipingMode = false;
        } else {
            getState().isSwipingMode = true;
        }

        // Posts on every stop that ends at zero, including a stop call made when the count was
        // already zero.
        if (!getState().isSwipingMode) {
            postEvent(new AutoloadState(false, false));
        }
    }

}
