/*
 * Attaches the scroll listener to the list module's list and scrolls to the last card on request.
 * init must run after the list module's bindView, since the list is null before it. scrollToBottom
 * posts its work to the list view's queue, so the adapter count is read when the runnable runs,
 * not when scrollToBottom is called.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.widget.ListView;

import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.GroupCardState;

public class GroupCardListScrollModule extends GroupCardComponent {

    GroupCardListModule mListModule;
    GroupCardListScrollListener mScrollListener;

    public GroupCardListScrollModule(Context context, GroupCardState state,
            GroupCardListModule listModule) {
        super(context, state);

        this.mListModule = listModule;
        this.mScrollListener = new GroupCardListScrollListener(state, listModule);
    }

    public void init() {
        mListModule.getListView().setOnScrollListener(mScrollListener);
    }

    public void scrollToBottom() {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                getListView().smoothScrollToPosition(getCount() - 1);
            }
        });
    }
    
    private ListView getListView() {
        return mListModule.getListView();
    }

    private int getCount() {
        return mListModule.getAdapter().getCount();
    }
}
