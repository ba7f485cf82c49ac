/*
 * Shows drafts from every account in one list as a variant of the draft screen. It fills a list
 * from the data source, wraps it in a DraftAdapter and reloads it when an event arrives on the
 * "otto.scope.compose" channel. It subscribes to that channel only between onResume and onPause,
 * so events posted while the fragment is paused are not delivered to it. The action bar gets a
 * custom title and subtitle for the unified draft list.
 */
package com.solnerio.fragment.draft;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.adapter.DraftAdapter;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.sink.ConsoleSink;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;

public class UnifiedDraftFragment extends DraftFragment {

    public static UnifiedDraftFragment newInstance() {
        return new UnifiedDraftFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister call in onPause, which must use the same scope string.
        ChannelLogger.register("otto.scope.compose", this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ChannelLogger.unregister("otto.scope.compose", this);
    }

    @Override
    protected void initDraftList() {
        // The list object created here is the one the adapter keeps, and reloadDrafts refills it
        // in place.
        mDrafts = new ArrayList<>();
        // null goes where an account would be passed, and the drafts are written into mDrafts
        // rather than returned.
        mDataSource.getDraftMessages(null, mDrafts);
        mAdapter = new DraftAdapter((BaseComposeActivity) getBaseActivity(), this, mDrafts, true);
        checkIsListEmpty();
    }

    @Override
    protected void reloadDrafts() {
        // The adapter already holds mDrafts, so refilling it and calling notifyDataSetChanged is
        // enough; the empty check runs last so it sees the reloaded contents.
        mDataSource.getDraftMessages(null, mDrafts);
        mAdapter.notifyDataSetChanged();
        checkIsListEmpty();
    }

    @Override
    public void showActivityTitle() {
        ActionBar actionbar = getBaseActivity().getSupportActionBar();
        // Custom display is turned off before the display options are reset, because
        // setDisplayOptions replaces the whole option mask; it is turned back on after.
        actionbar.setDisplayShowCustomEnabled(false);
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_title);
        actionbar.getCustomView().setClickable(false);

        TextView title = (TextView) actionbar.getCustomView().findViewById(R.id.acb_title);
        title.setSingleLine(true);
        TextUtil.setRobotoBold(title);

        TextView subtitle = (TextView) actionbar.getCustomView().findViewById(R.id.subtitle);
        subtitle.setSingleLine(true);
        TextUtil.setRobotoLight(subtitle);

        actionbar.setDisplayHomeAsUpEnabled(true);

        title.setText(getString(R.string.draft));
        subtitle.setText(getString(R.string.unified_inbox_action_bar_subtitle));

        // Runs last so it acts on the custom title views just set up.
        updateActionBar();
    }

    @Subscribe
    public void onComposeFinish(ConsoleSink event) {
        reloadDrafts();
    }
}
