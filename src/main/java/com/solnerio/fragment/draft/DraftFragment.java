/*
 * Base for draft lists shown inside a compose activity. onAttach creates the theme and the
 * FloatingButtonController. onCreateView inflates the layout and binds the buttons.
 * onActivityCreated opens the DataSource, calls the subclass initDraftList, which must set mDrafts
 * and mAdapter, attaches the adapter and then initialises the controller. onResume sets up the
 * action bar unless a compose is in progress, reloads drafts on every resume after the first, and
 * applies the theme. An action mode deletes the selected drafts from storage and from the adapter.
 */
package com.solnerio.fragment.draft;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.adapter.DraftAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.BaseFragment;
import com.solnerio.mail2.DraftHelper;
import com.solnerio.model.Account;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.UIUtil;
import com.solnerio.widget.swiperefresh.UntouchableImageButton;
import com.wemail.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DraftFragment extends BaseFragment implements ActionMode.Callback {

    private OnFragmentInteractionListener mListener;

    protected Account mAccount;
    protected RecyclerView mRecyclerView;
    protected DraftAdapter mAdapter;
    protected ArrayList<SolnerioMessage> mDrafts;
    protected Theme mTheme;
    protected ActionMode mActionMode;
    protected UntouchableImageButton mBtnCompose;
    protected View mFloatingBtnsContainer;
    protected DataSource mDataSource;
    /**
     * The first resume skips reloadDrafts because initDraftList has just loaded the list.
     */
    protected boolean isFirstInit = true;
    protected FloatingButtonController mFloatingButtonController;

    private Animation animSlideIn;
    private Animation animSlideOut;
    Menu mMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity type is checked before the cast, and the action bar is left alone while a
        // compose is open.
        if(isInBaseComposeActivity() && !((BaseComposeActivity)getActivity()).isComposing()) {
            initActionBar();
        }
        if(!isFirstInit) {
            reloadDrafts();
        }
        isFirstInit = false;
        applyTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Created before initDraftList, because subclasses read drafts through it.
        mDataSource = new DataSource(getActivity());
        initDraftList();
        mRecyclerView.setAdapter(mAdapter);
        // Must follow bindView from onCreateView, since init sets listeners on the bound buttons.
        mFloatingButtonController.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_draft, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mFloatingButtonController.bindView(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The latest menu is kept from both callbacks.
        this.mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.mMenu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mTheme = ThemeManager.getCurrentTheme(activity);
        // The cast requires a BaseComposeActivity; attaching to any other activity throws
        // ClassCastException.
        mFloatingButtonController = new FloatingButtonController((BaseComposeActivity)activity,mTheme);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isInActionMode() {
        return false;
    }

    private void applyTheme() {
        // The background view can only be looked up once the fragment is added and has a view. The
        // controller's theme is applied either way because it checks its buttons for null.
        if(isAdded() && getView()!=null) {
            ImageView bg = (ImageView) getView().findViewById(R.id.theme_background);
            ThemeManager.applyImageBackground(getActivity(), bg);
        }
        mFloatingButtonController.applyTheme();
    }

    protected abstract void initDraftList();
    protected abstract void reloadDrafts();

    protected void updateActionBar(){
        int primaryColorRes = ThemeManager.getPrimaryColorRes(getActivity());
        getBaseActivity().getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(getColor(primaryColorRes)));
        // The status bar is only tinted when UIUtil.isLL() is true. The colour comes from
        // ImageUtil.getStatusBarColor applied to the primary colour.
        if (UIUtil.isLL()) {
            int color = getColor(primaryColorRes);
            int dark = ImageUtil.getStatusBarColor(color);
            Window window = getBaseActivity().getWindow();
            window.setStatusBarColor(dark);
        }
    }
    protected int getColor(int r){
        return getActivity().getResources().getColor(r);
    }
    @Override
    public ActionMode getActionMode() {
        return mActionMode;
    }

@Override
public void showAllMenuItem() {
    super.showAllMenuItem();
    mFloatingButtonController.showFloatingCompose();
}

    protected void initActionBar(){
        // The action bar is only touched while attached, but the floating buttons and menu items
        // are shown in either case.
        if(isAdded()){
            ActionBar actionBar = getBaseActivity().getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            showActivityTitle();
        }
        mFloatingButtonController.showFloatingCompose();
        showAllMenuItem();
    }

    protected void checkIsListEmpty() {
        int count = mAdapter.getItemCount();
        // An empty list shows the logo drawable as the background; otherwise resource 0 clears it.
        if(count==0) {
            mRecyclerView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.icon_loading_logo));
        } else {
            mRecyclerView.setBackgroundResource(0);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        DebugLogger.d("");
        // Inflate modal menu
        mActionMode = actionMode;
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.draft_fragment_actions, menu);
        mFloatingButtonController.hideFloatingCompose();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        DebugLogger.d("");
        // Cleared on exit along with the adapter selections, and the compose buttons come back.
        mActionMode = null;
        mAdapter.clearSelections();
        mFloatingButtonController.showFloatingCompose();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Storage deletes use the selected positions while mDrafts is still unchanged.
                // Adapter removal then walks the selection from its end. For a selection listed as
                // [1, 3], row 3 goes before row 1, so removing row 1 cannot shift row 3 down to
                // index 2.
                List<Integer> selectedRows = mAdapter.getSelectedItems();
                for(Integer row:selectedRows){
                    DraftHelper.deletePendingMessage(getActivity(),mDataSource,mDrafts.get(row).getAccount(),mDrafts.get(row).getId());
                }
                for(int i=selectedRows.size()-1;i>=0;i--) {
                    int position = selectedRows.get(i);
                    mAdapter.removeData(position);
                }
                actionMode.finish();
                checkIsListEmpty();
                break;

            default:
                break;
        }
        return false;
    }

}
