/*
 * Event object carrying the ActionMode that finished, stored in a public field.
 */
package com.solnerio.logging.events;

import android.view.ActionMode;

public class ActionModeFinished {
    public ActionMode actionMode;

    public ActionModeFinished(ActionMode actionMode) {
        this.actionMode = actionMode;
    }
}
