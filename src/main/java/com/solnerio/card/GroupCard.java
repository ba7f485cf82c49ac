/*
 * Builds a swipeable card for one group of message threads: a GroupHeader on top, the first thread
 * drawn into the card's own row, and a ThreadCard holding the whole list as the expanded area. The
 * constructor stores every field before calling initHeader and initExpandView, because both read
 * those fields. Thread-click, long-click and "more" listeners set on this card are passed on to
 * the expanded ThreadCard once it exists. The header's popup menu sends "move to inbox" to
 * OnPopupClickListener, and the shared renderer binds the main row and repaints its background.
 */
package com.solnerio.card;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.theme.Theme;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

import java.util.ArrayList;

public class GroupCard extends Card {
    public final static int NUM_OF_THREAD_PER_CARD = 3;

    CardGroupInfo groupInfo;
    TextView tvPreview;
    /**
     * Stored and read back through isAllowExpandCollapse; nothing else in this class uses it.
     */
    boolean mAllowExpandCollapse;
    boolean mCanExpand;
    boolean mShowAccountIndicator;
    Theme mTheme;
    ArrayList<MessageThread> mThreads;

    private ThreadCard.OnGroupLongClickListener onGroupLongClickListener;
    private GroupHeader.OnHeaderClickListener onHeaderClickListener;
    private ThreadCard.OnThreadClickListener onThreadClickListener;
    GroupCardThreadRowViewRenderer renderer;
    Member me;


    public interface OnPopupClickListener {
        void onMoveToInbox(Card card);
    }

    public OnPopupClickListener mOnPopupClickListener;

    public GroupCard(Context context, ArrayList<MessageThread> threads, CardGroupInfo groupInfo,
                     GroupCardThreadRowViewRenderer renderer, Member me, boolean allowExpandCollapse, Theme theme) {
        this(context, threads, groupInfo, renderer, me, allowExpandCollapse, theme, false);
    }

    /**
     * groupInfo must be non-null, since its id is read at once to build the card id.
     */
    public GroupCard(Context context, ArrayList<MessageThread> threads, CardGroupInfo groupInfo,
                     GroupCardThreadRowViewRenderer renderer, Member me, boolean allowExpandCollapse, Theme theme, boolean showAccountIndicator) {
        super(context, R.layout.new_card_row);

        setSwipeable(true);
        setAllowExpandCollapse(allowExpandCollapse);
        // The numeric group id becomes the card id as a string, so a group id of 42 gives the id
        // "42".
        setId(groupInfo.getId() + "");
        mThreads = threads;
        this.groupInfo = groupInfo;
        this.renderer = renderer;
        this.me = me;
        this.mTheme = theme;
        this.mShowAccountIndicator = showAccountIndicator;
        initHeader();
        initExpandView();
    }

    /**
     * The ThreadCard receives whatever onThreadClickListener holds at this moment, which is still
     * null when called from the constructor; setOnThreadClickListener later pushes the real
     * listener into mCardExpand.
     */
    private void initExpandView() {
        ThreadCard card = new ThreadCard(mContext, groupInfo, mThreads, renderer, mTheme, mShowAccountIndicator);
        card.setShowAccountIndicator(mShowAccountIndicator);
        card.setOnThreadClickListener(onThreadClickListener);
        addCardExpand(card);
        // Expansion only makes sense with more than one thread, so a list of zero or one thread
        // leaves mCanExpand false.
        if (mThreads.size() > 1) {
            mCanExpand = true;
        } else {
            mCanExpand = false;
        }
    }

    public void setOnPopupClickListener(OnPopupClickListener listener) {
        this.mOnPopupClickListener = listener;
    }

    protected void initHeader() {
        mCardHeader = new GroupHeader(mContext, groupInfo, me, mTheme, mShowAccountIndicator);
        mCardHeader.setButtonExpandVisible(false);

        // The listener field is read when a menu item is clicked, not here, so
        // setOnPopupClickListener may be called after construction; any item other than
        // move_to_inbox is ignored.
        mCardHeader.setPopupMenu(R.menu.popup_item, new CardHeader.OnClickCardHeaderPopupMenuListener() {
            @Override
            public void onMenuItemClick(BaseCard card, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.move_to_inbox:
                        if (mOnPopupClickListener != null) {
                            mOnPopupClickListener.onMoveToInbox((Card) card);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        addCardHeader(mCardHeader);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.card_divider).setBackgroundColor(mTheme.getLightGray4ColorAlias());
            // With an empty thread list the row is left unbound, and only the divider colour is
            // applied.
            if (mThreads.size() > 0) {
                // The row is drawn collapsed unless the card view is a GroupCardView that reports
                // itself expanded.
                boolean isCollapsed = true;
                if (getCardView() != null && getCardView() instanceof GroupCardView) {
                    isCollapsed = !((GroupCardView) getCardView()).isExpanded();
                }
                getMessageThreadView(mThreads.get(0), view, isCollapsed);
            }
        }
    }


    public CardGroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(CardGroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public ArrayList<MessageThread> getThreads() {
        return mThreads;
    }

    /**
     * Only the field changes; mCanExpand and the expanded ThreadCard built in the constructor are
     * not recomputed.
     */
    public void setThreads(ArrayList<MessageThread> threads) {
        mThreads = threads;
    }

    public void setAllowExpandCollapse(boolean allowExpandCollapse) {
        mAllowExpandCollapse = allowExpandCollapse;
    }

    public boolean isAllowExpandCollapse() {
        return mAllowExpandCollapse;
    }

    public ThreadCard.OnGroupLongClickListener getOnGroupLongClickListener() {
        return onGroupLongClickListener;
    }

    public ThreadCard.OnThreadClickListener getOnThreadClickListener() {
        return onThreadClickListener;
    }

    /**
     * The listener is kept here as well, because getMessageThreadView hands it to the renderer for
     * the main row.
     */
    public void setOnGroupLongClickListener(ThreadCard.OnGroupLongClickListener onGroupLongClickListener) {
        this.onGroupLongClickListener = onGroupLongClickListener;
        if (mCardExpand != null) {
            ((ThreadCard) mCardExpand).setOnGroupLongClickListener(onGroupLongClickListener);
        }
    }

    /**
     * The cast holds because initHeader always installs a GroupHeader; a header of another type
     * would throw ClassCastException here.
     */
    public void setOnHeaderClickListener(GroupHeader.OnHeaderClickListener onHeaderClickListener) {
        this.onHeaderClickListener = onHeaderClickListener;
        ((GroupHeader) getCardHeader()).setOnHeaderClickListener(onHeaderClickListener);
    }

    public void setOnThreadClickListener(ThreadCard.OnThreadClickListener onThreadClickListener) {
        this.onThreadClickListener = onThreadClickListener;
        if (mCardExpand != null) {
            ((ThreadCard) mCardExpand).setOnThreadClickListener(onThreadClickListener);
        }
    }

    public void setOnMoreClickListener(ThreadCard.OnMoreClickListener onMoreClickListener) {
        if (mCardExpand != null) {
            ((ThreadCard) mCardExpand).setOnMoreClickListener(onMoreClickListener);
        }
    }

    /**
     * Binds through the renderer with this card as owner and returns the same view it was given.
     */
    private View getMessageThreadView(final MessageThread thread, View v, boolean isCollapsed) {
        renderer.bindThreadView(v, thread, (this), isCollapsed, onThreadClickListener, onGroupLongClickListener);
        return v;
    }
    /**
     * getCardView must already be non-null, otherwise findViewById throws; if the content layout
     * is missing, nothing is repainted.
     */
    public void updateInnerViewBackground(Context context, boolean checkMode, int position) {
        FrameLayout viewGroup = (FrameLayout) getCardView().findViewById(R.id.card_main_content_layout);
        if (viewGroup != null) {
            View view = viewGroup.findViewById(R.id.front);
            renderer.updateThreadViewBg(view, checkMode, position);
        }
    }
}
