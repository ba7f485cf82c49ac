/*
 * Base component for the card list's UI. bindView finds the list, undo bar and swipe-refresh
 * layout, then sets up refresh and builds the adapter. The adapter comes from the subclass's
 * newAdapter and is wired to dismiss, action-item, loading-animation, action-mode and
 * batch-discard listeners, with the data module observing its data. Subclasses also supply undo
 * setup, dismiss handling and the refresh of one card by mail id. Many methods use the list,
 * layout or adapter without null checks, so bindView must run first; setPaddingTop instead stores
 * its value until then.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.solnerio.card.GroupCard;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.card.LoadMoreCard;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.listener.GroupCardListCardLoadingAnimationListener;
import com.solnerio.fragment.groupcard.listener.GroupCardListOnActionItemClickedListener;
import com.solnerio.fragment.groupcard.listener.GroupCardListOnActionModeChangeListener;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.logging.events.DismissEvent;
import com.solnerio.widget.TDSwipeRefreshLayout;
import com.solnerio.widget.materialswiperefresh.SwipeRefreshLayout;
import com.solnerio.widget.observablescrollview.ObservableCardListView;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public abstract class GroupCardListModule extends GroupCardComponent {

    private GroupCardUiController mUiController;
    private GroupCardDataModule mDataModule;
    private GroupCardGA mGA;

    private ObservableCardListView mListView;
    private LoadMoreCard mLoadMoreCard;
    private View mUndoBarView;
    private TDSwipeRefreshLayout mSwipeRefreshLayout;
    private LoadingStatusHelper mLoadingStatusHelper;

    private GroupCardArrayMultiChoiceAdapter mAdapter;

    private DataSource mDataSource;
    
    /**
     * Top padding requested before the list existed; bindView applies it.
     */
    private int mPaddingTop = 0;

    public GroupCardListModule(Context context, GroupCardState state,
            GroupCardUiController uiController, GroupCardDataModule dataModule,
            GroupCardGA ga, DataSource dataSource) {
        super(context, state);

        this.mUiController = uiController;
        this.mDataModule = dataModule;
        this.mGA = ga;

        this.mDataSource = dataSource;
    }

    public void bindView(View view, LoadingStatusHelper loadingStatusHelper) {
        mListView = (ObservableCardListView) view.findViewById(R.id.group_list);
        mUndoBarView = view.findViewById(R.id.list_card_undobar);
        mSwipeRefreshLayout = (TDSwipeRefreshLayout) view.findViewById(R.id.ptr_layout);

        // Stored before initAdapter, which reads it to attach the footer.
        this.mLoadingStatusHelper = loadingStatusHelper;

        if (getState().showSyncMoreButton()) {
        }
        // Passes the list's disallow-intercept requests on to the refresh layout, so it stops
        // intercepting touches whenever the list asks.
        mListView.setRequestDisallowInterceptTouchEventListener(new ObservableCardListView.RequestDisallowInterceptTouchEventListener() {

            @Override
            public void onRequestDisallowed(boolean disallowIntercept) {
                mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        });

        // Refresh setup runs before the adapter is built; both need the views found above.
        initSwipeRefresh();
        initAdapter();
        
        // mPaddingTop is never reset, so a later bindView on a new view applies it again.
        if (mPaddingTop > 0) {
            setPaddingTop(mPaddingTop);
        }
    }

    public void removeFromAdapter(Card dismissCard) {
        // just double check in case of dismiss twice
        if (getDataModule().contains(dismissCard)) {
            mAdapter.remove(dismissCard);
        }
    }

    public void dismissCardListUndoBarIfAny() {
        if (mAdapter != null) {
            mAdapter.dismissCardListUndoBarIfAny();
        }
    }

    public void setEnableLoadingAnim(boolean enable) {
        // Forwards only while the animation is off; once enabled, a call with false does nothing.
        if (mAdapter != null && !mAdapter.isEnableLoadingAnim()) {
            mAdapter.setEnableLoadingAnim(enable);
        }
    }

    /**
     * Called by the scroll listener for card updates that were held back while scrolling.
     */
    public abstract void updateCardContent(long mailId);

    private void initSwipeRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull posts a DismissEvent on this component's scope and tracks the gesture.
                postEvent(new DismissEvent());
                mGA.trackButtonClick("pull_to_refresh");
            }
        });
        mSwipeRefreshLayout.setColorScheme(R.color.action_bar_bg_color,
                R.color.action_bar_color_attachments, R.color.action_bar_color_self_note,
                R.color.action_bar_color_archive);
    }

    public void clearAdapter() {
        if (mAdapter != null) {
            // Resets the adapter's own state before removing its cards.
            mAdapter.reset();
            mAdapter.clear();
        }
    }

    public void resetAdapter() {
        if (mAdapter != null) {
            mAdapter.reset();
        }
    }

    public void initAdapter() {
        final String scope = getState().scope;
        // Each call builds a new adapter and sets it on the list, replacing any earlier one.
        mAdapter = newAdapter();

        mAdapter.mOnCardDismissListener = new GroupCardArrayMultiChoiceAdapter.OnCardDismissListener() {
            @Override
            public void onCardDismiss(ListView listView, int[] positions,
                    int[] cardsDimenContainingHeights, String[] messages) {

                // Lets the refresh layout intercept touches again once a swipe has dismissed
                // cards, then hands over to the subclass.
                mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(false);
                onCardDismissHook(listView, positions, cardsDimenContainingHeights, messages);
            }
        };

        // The data module is notified of every change to the adapter's data.
        mAdapter.registerDataSetObserver(mDataModule.newDataSetObserver());

        mAdapter.setOnActionItemClickedListener(
                new GroupCardListOnActionItemClickedListener(scope));
        mAdapter.setCardLoadingAnimationListener(
                new GroupCardListCardLoadingAnimationListener(scope));
        mAdapter.setOnActionModeChangeListener(
                new GroupCardListOnActionModeChangeListener(scope));

        mAdapter.setBatchDiscardCardListener(new GroupCardArrayMultiChoiceAdapter.BatchDiscardCardListener() {
            @Override
            public void onBatchDiscardStart() {
                // The UI controller stays in discard mode from the start to the finish of a batch
                // discard.
                mUiController.setDiscardMode(true);
            }

            @Override
            public void onBatchDiscardFinish() {
                mUiController.setDiscardMode(false);
            }
        });

        setupUndo();

        if (getState().showSyncMoreButton()) {
            // footer has to be added before setAdapter
            mAdapter.setFooterView(mLoadingStatusHelper.getView());
        }

        mListView.setAdapter(mAdapter);
        // Multiple modal choice lets a long press start a contextual action mode with several
        // checked items.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    public abstract void setupUndo();

    // should be overridden if need to show undo bar
    protected abstract void onCardDismissHook(ListView listView, int[] positions,
            int[] cardsDimenContainingHeights, String[] messages);

    protected abstract GroupCardArrayMultiChoiceAdapter newAdapter();

    public void toggleCardCheckedInActionMode(Card card) {
        if (card instanceof GroupCard) {
            if (((GroupCard) card).getGroupInfo().getGroupType() == 4) {
                // cards of group type 4 are not checkable
                return;
            }
        } else {
            // Cards that are not GroupCard instances are never toggled.
            return;
        }

        int pos = mAdapter.getPosition(card);

        // Positions outside the adapter's range leave the list unchanged.
        if (pos >= 0 && pos < mAdapter.getCount()) {
            boolean isChecked = mListView.isItemChecked(pos);
            mListView.setItemChecked(pos, !isChecked);
        }
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public View getUndoBarView() {
        return mUndoBarView;
    }

    public ObservableCardListView getListView() {
        return mListView;
    }

    public GroupCardArrayMultiChoiceAdapter getAdapter() {
        return mAdapter;
    }

    public TDSwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public void setBackgroundColorId(int colorId) {
        mListView.setBackgroundColor(getContext().getResources().getColor(colorId));
    }

    private void setBackgroundDrawableId(int drawableId) {
        mListView.setBackgroundDrawable(getContext().getResources().getDrawable(drawableId));
    }

    protected SQLiteDatabase getDB() {
        // Each call asks the data source's helper for a readable database.
        return mDataSource.getDbHelper().getReadableDatabase();
    }

    protected List<Card> getList() {
        return mDataModule.getList();
    }

    protected DataSource getDataSource() {
        return mDataSource;
    }

    protected GroupCardDataModule getDataModule() {
        return mDataModule;
    }
    
    // adds the offset to the list's top padding; before the view is bound it is kept and applied in bindView
    public void setPaddingTop(int padding) {
        // Example: with a current top padding of 16 and padding 56, the top becomes 72 and the
        // refresh spinner's end target moves 56 lower. Each call adds on top of the current
        // padding.
        if (mListView != null) {
            int originalPaddingBottom = mListView.getPaddingBottom();
            int originalPaddingRight = mListView.getPaddingRight();
            int originalPaddingLeft = mListView.getPaddingLeft();
            int originalPaddingTop = mListView.getPaddingTop();
            mListView.setPadding(originalPaddingLeft, originalPaddingTop + padding, originalPaddingRight, originalPaddingBottom);
            mSwipeRefreshLayout.setProgressViewEndTarget(false, (int) mSwipeRefreshLayout.getSpinnerFinalOffset() + padding);
        } else {
            // Before bindView the value is only stored, and a later call replaces it rather than
            // adding.
            mPaddingTop = padding;
        }
    }

    public void showEmptyMessageBackground() {
        setBackgroundDrawableId(R.drawable.icon_loading_logo);
    }

    public void showDefaultBackground() {
        setBackgroundColorId(R.color.transparent);
    }

    public boolean isShowingLoadingStatus() {
        // True only when a footer is attached and the loading-status view is visible.
        return mListView.getFooterViewsCount() > 0
                && mLoadingStatusHelper.getView().getVisibility() == View.VISIBLE;
    }

    public boolean isShowingFooter() {
        // Example: in unread-only mode this is always false. Otherwise, with 20 items it is true
        // when the last visible position is 19, or when the list has no children yet.
        boolean show = !getState().isUnreadOnly() && (mListView.getChildCount() <= 0
                || mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1);
        return show;
    }

    public LoadMoreCard getLoadMoreCard() {
        return mLoadMoreCard;
    }

    private static final String TAG = "GroupCardListModule";
}
