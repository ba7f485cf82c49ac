/*
 * Event object carrying the ActionMode that started, stored in a public field.
 */
package com.solnerio.logging.events;

import android.view.ActionMode;

public class ActionModeStarted {
    public ActionMode actionMode;

    public ActionModeStarted(ActionMode actionMode) {
        this.actionMode = actionMode;
    }
}
