/*
 * Binds one message thread to a swipeable card row. The row shows the subject, a single-line
 * preview, the time, and reply and attachment markers. setupInnerViewElements fills the row and
 * keeps the subject and preview views. setSeen later restyles those kept views, so it only works
 * after a bind. Clicks and long clicks pass the card itself to listeners set through the setters,
 * and the theme supplies every colour and background.
 */
package com.solnerio.card;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.theme.Theme;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;

public class ThreadListCard extends Card{

	private OnThreadClickListener mOnThreadClickListener;
	private OnThreadLongClickListener mOnThreadLongClickListener;
	
	private TextView mTvSubject;
	private TextView mTvPreview;
	
	MessageThread mThread;
	Member mMemberMe;
	private Theme mWMTheme;

	public ThreadListCard(Context context, MessageThread thread, Member memberMe, Theme theme) {
		super(context, R.layout.card_thread_list_row);
		mThread = thread;
		mMemberMe = memberMe;
		// The card id is the thread id turned into a string, which ties the card to its thread.
		setId("" + mThread.getId());

        setSwipeable(true);

        mWMTheme = theme;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		
		if(view != null) {
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(mOnThreadClickListener != null) {
						mOnThreadClickListener.onClick(ThreadListCard.this);
					}
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					// With no listener it returns false, so the long press is not consumed.
					boolean result = false;
					if(mOnThreadLongClickListener != null) {
						mOnThreadLongClickListener.onLongClick(ThreadListCard.this);
						result = true;
					}
					return result;
				}
				
			});
			
			view.setVisibility(View.VISIBLE);
			
			ImageView replied = (ImageView) view.findViewById(R.id.reply_indicator);
			ImageView attached = (ImageView) view.findViewById(R.id.attachment_indicator);
			mTvPreview = (TextView) view.findViewById(R.id.preview);
			mTvSubject = (TextView) view.findViewById(R.id.subject);
			TextView timeView= (TextView) view.findViewById(R.id.time);
			timeView.setTextColor(mWMTheme.getHeaderTextColor());
			
			String preview = mThread.getPreview();
			String subject = mThread.getSubject();
			
			// isEmpty also covers null, so setPreviewText always gets a non-null string. A missing
			// subject falls back to the no-subject text.
			if(TextUtils.isEmpty(preview)) {
				preview = "";
			}
			
			if(TextUtils.isEmpty(subject)) {
				subject = mContext.getString(R.string.no_subject);
			}

			setPreviewText(preview, mTvPreview, view);

			mTvSubject.setText(subject);
			timeView.setText(TextUtil.parseDateText(mThread.getTime()));

			Member sender = mThread.getLatestSender();
			
			// The reply marker shows when the latest sender equals the current member by
			// Member.equals. mMemberMe must be non-null here.
			if(mMemberMe.equals(sender)) {
				replied.setVisibility(View.VISIBLE);
			} else {
				replied.setVisibility(View.GONE);
			}
			
			if(mThread.isLatestMessageContainAttachment()) {
				attached.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE, unlike the GONE used for the reply marker, keeps the attachment
				// icon's space, so the row layout does not shift.
				attached.setVisibility(View.INVISIBLE);
			}

			// Any unseen count above zero gives heavier fonts and the unread background. These are
			// the same styles setSeen(false) applies, except setSeen leaves the time view alone.
			if(mThread.getUnseenCount() > 0) {

                TextUtil.setRobotoBold(mTvSubject);
                TextUtil.setRobotoMedium(mTvPreview);
                TextUtil.setRobotoMedium(timeView);

                view.setBackgroundResource(mWMTheme.getRowBackground());
            } else {
                TextUtil.setRobotoLight(mTvSubject);
                TextUtil.setRobotoLight(mTvPreview);
                TextUtil.setRobotoLight(timeView);

                view.setBackgroundResource(mWMTheme.getReadRowBackground());
            }

            mTvSubject.setTextColor(mWMTheme.getHeaderTextColor());
            mTvPreview.setTextColor(mWMTheme.getDividerColor());

            setDividerColor();
		}
		
	}

    /**
     * Newlines become spaces so the preview reads as one line. For example, "Hi\nthere" shows as
     * "Hi there", and a 120-character preview keeps its first 80 characters.
     */
    private void setPreviewText(String preview, TextView tvPreview, View mainView) {
        int rootViewWidth = mainView.getWidth();
        TextPaint tvPreviewPaint = tvPreview.getPaint();
        String frontLine = preview.replace("\n", " ");
        // Cut the single-line preview to at most 80 characters
        if (frontLine.length() >= 80) frontLine = frontLine.substring(0, 80);

        tvPreview.setText(frontLine);
    }
	
	/**
	 * Does nothing until a bind has cached the inner view and both text views. The time view's
	 * font is never changed here.
	 */
	public void setSeen(boolean seen) {

        if(mInnerView != null && mTvSubject != null && mTvPreview != null) {
            if(!seen) {
                TextUtil.setRobotoBold(mTvSubject);
                TextUtil.setRobotoMedium(mTvPreview);

                mInnerView.setBackgroundResource(mWMTheme.getRowBackground());
            }else {
                TextUtil.setRobotoLight(mTvSubject);
                TextUtil.setRobotoLight(mTvPreview);

                mInnerView.setBackgroundResource(mWMTheme.getReadRowBackground());
            }
        }

	}
	
	public MessageThread getThread() {
		return mThread;
	}
	
	public void setOnThreadLongClickListener(OnThreadLongClickListener listener) {
		mOnThreadLongClickListener = listener;
	}
	
	public void setOnThreadClickListener(OnThreadClickListener listener) {
		mOnThreadClickListener = listener;
	}
	
	public static interface OnThreadLongClickListener {
		public void onLongClick(Card card);
	}
	
	public static interface OnThreadClickListener {
		public void onClick(Card card);
	}

    /**
     * Looks up the divider from the root of the card's inner layout. If no view has that id, the
     * colour is left unchanged.
     */
    public void setDividerColor() {
        View card_divider_view = this.getCardView().getInternalMainCardLayout().getRootView().findViewById(R.id.card_divider);
        if(card_divider_view != null) {
            card_divider_view.setBackgroundColor(mWMTheme.getLightGray4ColorAlias());
        }
    }
}
