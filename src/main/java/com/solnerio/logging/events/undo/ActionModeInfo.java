/*
 * Bundles an ActionMode with an int index and a title string, each stored as passed without
 * checks.
 */
package com.solnerio.logging.events.undo;

import android.view.ActionMode;

public class ActionModeInfo {
    public ActionMode actionMode;
    public int index;
    public String title;

    public ActionModeInfo(ActionMode actionMode, int index, String title) {
        this.actionMode = actionMode;
        this.index = index;
        this.title = title;
    }
}
