/*
 * Stops the list's refreshing indicator 45 seconds after schedule unless cancel or a new schedule
 * comes first. The Timer fires on its own thread, so the stop is posted through a Handler created
 * with the controller, which must be built on a thread with a Looper.
 */
package com.solnerio.fragment.groupcard.util;

import android.os.Handler;

import com.solnerio.fragment.groupcard.ui.GroupCardListModule;

import java.util.Timer;
import java.util.TimerTask;

public class RefreshTimerController {
    private GroupCardListModule mListModule;
    private Timer mRefreshTimer = null;
    private Handler mMainHandler = new Handler();

    public RefreshTimerController(GroupCardListModule listModule) {
        mListModule = listModule;
    }

    // for refresh timer
    public synchronized void schedule() {
        // Cancelling first keeps at most one pending timeout per controller.
        cancel();
        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListModule.setRefreshing(false);
                    }
                });

            }
        }, 45 * 1000);
    }

    public synchronized void cancel() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }
}
