/*
 * Event object pairing an ActionMode with a title string, both held in public mutable fields.
 */
package com.solnerio.logging.events;

import android.view.ActionMode;

public class ActionModeTitle {
    public ActionMode actionMode;
    public String title;

    public ActionModeTitle(ActionMode actionMode, String title) {
        this.actionMode = actionMode;
        this.title = title;
    }
}
