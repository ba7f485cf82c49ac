/*
 * Base action-bar helper for card lists. Subclasses supply the menu resource, title, subtitle and
 * background. This class inflates the menu, keeps it for later show and hide passes, and builds a
 * custom title view. init stores the menu, so the show and hide methods do nothing until it has
 * run.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.solnerio.activity.BaseActivity;
import com.solnerio.fragment.BaseFragment;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.util.TextUtil;
import com.wemail.R;

public abstract class GroupCardActionBarHelper extends GroupCardComponent implements BaseFragment.ActionBarHelper {

  private Menu mMenu;

  public GroupCardActionBarHelper(Context context, GroupCardState state) {
    super(context, state);
  }

  /**
   * Get menu resource id.
   */
  protected abstract int getMenuRes();

  /**
   * Get title string.
   */
  protected abstract String getTitleString();

  /**
   * Get subtitle string.
   */
  protected abstract String getSubtitleString();

  /**
   * Set action bar background color.
   */
  protected abstract void setActionBarBackground();

  public void init(MenuInflater inflater, Menu menu) {
    inflater.inflate(getMenuRes(), menu);
    mMenu = menu;
  }

  /**
   * Only the voice item is changed here; a menu without that item is left as it is.
   */
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.action_voice);
    if (item != null) {
      item.setVisible(true);
    }
  }

  /**
   * Hides every item by index, including items that subclasses later show again; does nothing
   * before init.
   */
  public void hideAllMenuItem() {
    if (mMenu != null) {
      int size = mMenu.size();
      for (int i = 0; i < size; i++) {
        MenuItem item = mMenu.getItem(i);
        item.setVisible(false);
      }
    }
  }

  public void showAllMenuItem() {
    if (mMenu != null) {
      int size = mMenu.size();
      for (int i = 0; i < size; i++) {
        MenuItem item = mMenu.getItem(i);
        item.setVisible(true);
      }
    }
  }

  @Override
  public void updateActionBar(BaseActivity activity) {
    ActionBar actionBar = activity.getSupportActionBar();
    actionBar.setDisplayShowCustomEnabled(false);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.actionbar_title);
    actionBar.getCustomView().setClickable(false);

    TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.acb_title);
    title.setSingleLine(true);
    TextUtil.setRobotoBold(title);
    TextView subtitle = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle);
    subtitle.setSingleLine(true);
    TextUtil.setRobotoLight(subtitle);

    actionBar.setDisplayHomeAsUpEnabled(true);

    title.setText(getTitleString());

    subtitle.setText(getSubtitleString());

    setActionBarBackground();
  }

  protected Menu getMenu() {
    return mMenu;
  }

  /**
   * Turns a color resource id into a color value through the context's resources.
   */
  protected int getColor(int colorId) {
    return getContext().getResources().getColor(colorId);
  }
}
