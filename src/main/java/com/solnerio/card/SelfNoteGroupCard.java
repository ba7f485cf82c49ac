/*
 * Shows the self-note group as a group card whose header always shows a fixed self-note icon and
 * title. The constructor passes everything to GroupCard unchanged. initHeader swaps in
 * SelfNoteGroupHeader and attaches a popup menu whose move-to-inbox item hands the card to the
 * popup listener.
 */
package com.solnerio.card;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solnerio.theme.Theme;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

import java.util.ArrayList;

public class SelfNoteGroupCard extends GroupCard {

    public SelfNoteGroupCard(Context context, ArrayList<MessageThread> threads, CardGroupInfo groupInfo, GroupCardThreadRowViewRenderer renderer, Member me, boolean showMoreButton, Theme theme, boolean showAccountIndicator)
    {
        super(context, threads, groupInfo, renderer, me, showMoreButton, theme, showAccountIndicator);
    }

    /**
     * Assigns mCardHeader and wires its popup menu before addCardHeader, so the header is
     * registered with the listener already in place.
     */
    protected void initHeader()
    {
        mCardHeader = new SelfNoteGroupHeader(mContext, groupInfo, me, mTheme, mShowAccountIndicator);
        mCardHeader.setPopupMenu(R.menu.popup_item, new CardHeader.OnClickCardHeaderPopupMenuListener() {
            @Override
            public void onMenuItemClick(BaseCard baseCard, MenuItem menuItem) {
                DebugLogger.e("onMenuItemClick");
                switch (menuItem.getItemId()) {
                    case R.id.move_to_inbox:
                        DebugLogger.e("move_to_inbox_btn");
                        // The popup listener may be unset; then the tap is only logged. Any menu
                        // id other than move_to_inbox falls through the switch and does nothing.
                        if (SelfNoteGroupCard.this.mOnPopupClickListener != null) {
                            SelfNoteGroupCard.this.mOnPopupClickListener.onMoveToInbox((Card)baseCard);
                        }
                        break;
                }
            }
        });
        addCardHeader(mCardHeader);
    }

    static class SelfNoteGroupHeader extends GroupHeader
    {
        public SelfNoteGroupHeader(Context context, CardGroupInfo groupInfo, Member me, Theme theme, boolean showAccountIndicator)
        {
            super(context, groupInfo, me, theme, showAccountIndicator);
        }
        @Override
        public void setupInnerViewElements(ViewGroup parent, View view)
        {
            // The base setup runs first, so the self-note icon and string overwrite whatever
            // avatar and subject it set.
            super.setupInnerViewElements(parent, view);
            setAvatarDrawable(mContext.getResources().getDrawable(R.drawable.icon_self_note));
            setSubjectText(mContext.getString(R.string.self_note));
        }

        @Override
        protected int getArrowResId()
        {
            // Blue only when both counts are positive. For example, an unseen count of 2 with
            // getContain_new() at 0 still gives the gray arrow.
            if(getGroupInfo().getUnseenCount() > 0 && getGroupInfo().getContain_new() > 0)
            {
                return R.drawable.ic_group_list_show_more_blue_down;
            }
            else {
                return R.drawable.ic_group_list_show_more_gray_down;
            }
        }
    }

}
