/*
 * Fills the expanded area of a group card with up to two more thread rows and an optional "see
 * more" row. Thread rows come from list positions 1 and 2, so the first thread is never bound
 * here. Views are found once and cached in the view's tag. The listeners set through the setters
 * are read at bind or click time, then passed to the renderer or called from the more row.
 */
package com.solnerio.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnerio.theme.Theme;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.BottomRightRoundedView;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardExpand;

import java.util.ArrayList;

public class ThreadCard extends CardExpand {
    Theme mTheme;
	ArrayList<MessageThread> mThreads;
	GroupCardThreadRowViewRenderer renderer;
	CardGroupInfo info;
	boolean mShowAccountIndicator;
	
	/**
	 * Caches the three child views so later binds of the same view skip the findViewById lookups.
	 */
	static class ExpandViewHolder {
		View moreView;
		View threadView1;
		View threadView2;
	}
	
	private OnGroupLongClickListener onGroupLongClickListener;
	private OnThreadClickListener onThreadClickListener;

	private OnMoreClickListener onMoreClickListener;
	
	public static interface OnGroupLongClickListener {
		public void onClick(Card card);
	}
	
	public static interface OnMoreClickListener {
		public void onClick(long id);
	}
	
	public static interface OnThreadClickListener {
		public void onClick(long id, long group_id);
	}
	
	/**
	 * This constructor leaves the thread list, group info, renderer and theme unset, and
	 * setupInnerViewElements reads all of them.
	 */
	public ThreadCard(Context context) {
		super(context, R.layout.new_card_expand_inner);
	}

	public ThreadCard(Context context, CardGroupInfo cardGroupInfo, ArrayList<MessageThread> threads, GroupCardThreadRowViewRenderer renderer, Theme theme, boolean showAccountIndicator) {
		super(context, R.layout.new_card_expand_inner);
		mThreads = threads;
		this.renderer = renderer;
		this.info = cardGroupInfo;
        mTheme = theme;
        mShowAccountIndicator = showAccountIndicator;
	}
	
	public void setShowAccountIndicator(boolean showAccountIndicator) {
		mShowAccountIndicator = showAccountIndicator;
	}

	
	
	public void setOnGroupLongClickListener(OnGroupLongClickListener onGroupLongClickListener) {
		this.onGroupLongClickListener = onGroupLongClickListener;
	}
	
	public void setOnThreadClickListener(OnThreadClickListener onThreadClickListener) {
	    this.onThreadClickListener = onThreadClickListener;
	}

	public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
	}
	
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		
		if(view != null) {
						
			// The tag is null on the first bind only. After that the cached holder is reused.
			ExpandViewHolder holder = (ExpandViewHolder) view.getTag();
			if(holder == null) {
				holder = new ExpandViewHolder();
				holder.threadView1 = view.findViewById(R.id.thread_1);
				holder.threadView2 = view.findViewById(R.id.thread_2);
				holder.moreView = view.findViewById(R.id.see_more);
				
				TextView moreTextView = (TextView) holder.moreView.findViewById(R.id.more_text);
				TextUtil.setRobotoRegular(moreTextView);
				
				view.setTag(holder);
			}
			
			// The listener looks up onMoreClickListener when clicked, so a listener set after
			// binding still gets the group id.
			if(info.isHasMore()) {
			    holder.moreView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							if(onMoreClickListener != null) {
								onMoreClickListener.onClick(info.getId());
							}
						}
					});

			    holder.moreView.setBackgroundResource(mTheme.getCardShadowDrawable());
                holder.moreView.findViewById(R.id.card_divider).setBackgroundColor(mTheme.getLightGray4ColorAlias());
			    holder.moreView.setVisibility(View.VISIBLE);
                // The indicator's colour comes from the group's account. When indicators are off,
                // it is GONE so it takes no space.
                if(mShowAccountIndicator) {
                    int color = AccountIndicatorUtil.getColor(info.getAccount());
                    BottomRightRoundedView accountColorIndicator = (BottomRightRoundedView) holder.moreView.findViewById(R.id.account_indicator);
                    accountColorIndicator.setViewColor(color);
                    holder.moreView.findViewById(R.id.account_indicator).setVisibility(View.VISIBLE);
                } else {
                    holder.moreView.findViewById(R.id.account_indicator).setVisibility(View.GONE);
                }
			} else {
			    holder.moreView.setVisibility(View.GONE);
			}

			// One thread hides both rows. A count of 0 reaches no branch, so both rows keep their
			// earlier state.
			int count = mThreads.size();
			
			if (count == 1) {
			    holder.threadView1.setVisibility(View.GONE);
			    holder.threadView2.setVisibility(View.GONE);
			} else {
			    if (count == 2) {
			        // The fourth argument is true only for the row holding the list's last thread.
			        // With a count of 2, that is the row for position 1.
			        renderer.bindThreadView(holder.threadView1, mThreads.get(1), getParentCard(), true, onThreadClickListener, onGroupLongClickListener);
			        holder.threadView2.setVisibility(View.GONE);
			    } else if (count >= 3) {
			        
			        // The first row can never be last here because another row follows. The second
			        // row is last only when the count is exactly 3. With 5 threads it gets false.
			        renderer.bindThreadView(holder.threadView1, mThreads.get(1), getParentCard(), false, onThreadClickListener, onGroupLongClickListener);
			        renderer.bindThreadView(holder.threadView2, mThreads.get(2), getParentCard(), 3 == count, onThreadClickListener, onGroupLongClickListener);
			    }
			}
		
		}
		
	}
}
