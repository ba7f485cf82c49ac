package com.solnerio.fragment;

import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.BaseComposeActivity;
import com.wemail.R;

/**
 * Base for the screens shown in the home activity's content area (and the recipient selection
 * screen). Each one gives the activity its title, action mode and action bar helper.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Sets up the host's action bar (title, subtitle, colours) for one screen.
     */
    public interface ActionBarHelper {
        void updateActionBar(BaseActivity activity);
    }

    /**
     * The cast is unchecked; every host of these fragments is a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected boolean isInBaseComposeActivity() {
        return getActivity() instanceof BaseComposeActivity;
    }

    public abstract String getTitle();

    public abstract void showActivityTitle();

    public abstract boolean isInActionMode();

    public abstract ActionMode getActionMode();

    /**
     * Null for screens that set up the action bar themselves.
     */
    public ActionBarHelper getActionBarHelper() {
        return null;
    }

    /**
     * Called by the host when its compose panel closes; screens with their own menu helper show
     * their items again.
     */
    public void showAllMenuItem() {
    }

    public void showAllMenuItem(Menu menu) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setVisible(true);
        }
    }

    /**
     * Used while the search view is expanded.
     */
    public void hideAllItemButSearch(Menu menu) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(item.getItemId() == R.id.action_search);
        }
    }
}
