/*
 * Reports the adapter's action mode being created or destroyed as start and finish events carrying
 * the ActionMode, posted on the scope channel.
 */
package com.solnerio.fragment.groupcard.listener;

import android.view.ActionMode;

import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.logging.events.ActionModeStarted;
import com.solnerio.logging.events.ActionModeFinished;

public class GroupCardListOnActionModeChangeListener extends ScopedListener implements
        GroupCardArrayMultiChoiceAdapter.OnActionModeChangeListener {
    private static final String TAG = "GroupCardListOnActionModeChangeListener";

    public GroupCardListOnActionModeChangeListener(String scope) {
        super(scope);
    }

    @Override
    public void onCreateActionMode(ActionMode mode) {
        postEvent(new ActionModeStarted(mode));
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        postEvent(new ActionModeFinished(mode));
    }
}
