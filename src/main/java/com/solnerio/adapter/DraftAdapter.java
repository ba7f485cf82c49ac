/*
 * Binds draft messages to cards in a RecyclerView and keeps a set of selected positions for the
 * fragment's action mode. Each card shows its recipients, subject, a text preview and the time. In
 * unified mode it also shows a colour strip chosen from the sender's email. A tap toggles
 * selection while action mode is active. Otherwise the tap opens the draft's conversation thread
 * if it has a valid thread id, or opens the draft itself in the compose activity. A long press
 * starts action mode and selects the card, and deselecting the last card ends action mode.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.fragment.draft.DraftFragment;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.List;
import com.solnerio.constant.AppConst;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.ViewHolder>{

	/**
	 * Keys are adapter positions. A selected position is stored as true and a deselected one is
	 * deleted, so size() equals the number of selected cards.
	 */
	private SparseBooleanArray selectedItems;

	public class ViewHolder extends RecyclerView.ViewHolder {

		public TextView tvHeader, tvTime, tvSubject, tvPreview;
		public ImageView ivAvatar;
		public View accountIndicator;
		public CardView holderView;

		public ViewHolder(View itemView) {
			super(itemView);

		}
	}
	private ArrayList<SolnerioMessage> mDataset;
	private BaseComposeActivity mActivity;
	private DraftFragment mFragment;
	/**
	 * When true, each card shows the account indicator strip; otherwise the strip is hidden.
	 */
	private boolean mIsUnified;
	
	public DraftAdapter(BaseComposeActivity activity,
                        DraftFragment fragment, ArrayList<SolnerioMessage> draftList, boolean isUnified) {
		mDataset = draftList;
		mActivity = activity;
		mIsUnified = isUnified;
        selectedItems = new SparseBooleanArray();
		mFragment = fragment;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The cast requires the draft_card layout root to be a CardView. That view also receives
		// the click listeners in onBindViewHolder.
		CardView v = (CardView)LayoutInflater.from(parent.getContext()).inflate(R.layout.draft_card, parent, false);
		ViewHolder vh = new ViewHolder(v);
		
		vh.holderView = v;
		vh.accountIndicator = v.findViewById(R.id.account_indicator);
		vh.ivAvatar = (ImageView) v.findViewById(R.id.avatar);
		vh.tvTime = (TextView) v.findViewById(R.id.time);
		vh.tvHeader = (TextView) v.findViewById(R.id.draft_header);
		vh.tvSubject = (TextView) v.findViewById(R.id.draft_subject);
		vh.tvPreview = (TextView) v.findViewById(R.id.draft_preview);
		
		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		SolnerioMessage draftMsg = mDataset.get(position);

		if (mIsUnified) {
			// get corresponding color by account email
			int indicatorColor = AccountIndicatorUtil.getColor(draftMsg.getFrom().getEmail());
			DebugLogger.d("account indicator color = " + indicatorColor);
			holder.accountIndicator.setVisibility(View.VISIBLE);
			holder.accountIndicator.setBackgroundColor(indicatorColor);
		} else {
			holder.accountIndicator.setVisibility(View.GONE);
		}
		
		String recipientName = "";
	    // One recipient who is the sender gives "me". Otherwise at most 2 names are shown, with
	    // the sender removed. No recipients gives a placeholder string.
	    if(draftMsg.getRecipients().size() > 0){
            if(draftMsg.getRecipients().size() == 1 && draftMsg.getRecipients().contains(draftMsg.getFrom())){
                recipientName = mActivity.getString(R.string.me);
            }else{
                recipientName = getMembersNameWithoutMe(mActivity, draftMsg.getFrom(), 2, draftMsg);
            }
	    }else{
	    	recipientName = mActivity.getString(R.string.no_recipients);
	    }
	
		holder.tvHeader.setText(recipientName);
		TextUtil.setRobotoLight(holder.tvHeader);
		String subject = draftMsg.getSubject();
		if (TextUtils.isEmpty(subject)) {
			subject = mActivity.getString(R.string.no_subject);
		}
		holder.tvSubject.setText(subject);
		TextUtil.setRobotoLight(holder.tvSubject);
		String preview = "";
		// A preview is extracted only from non-empty content; otherwise the preview is blank.
		if (!TextUtils.isEmpty(draftMsg.getContent())) {
			preview = TextUtil.extractPreviewText(draftMsg.getContent(), false);
		}
		holder.tvPreview.setText(preview);
		TextUtil.setRobotoLight(holder.tvPreview);
		holder.tvTime.setText(TextUtil.parseDateText(draftMsg.getTime()));
		holder.holderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Action mode is checked at tap time. While it is active the tap only toggles
				// selection for the position captured at bind time.
				if(mFragment.getActionMode() != null){
					toggleSelection(position);
				}else{
					// The current adapter position is read at tap time, so removals do not leave
					// it stale.
					int currentPos = holder.getAdapterPosition();
					if (currentPos == RecyclerView.NO_POSITION) {
						return;
					}
					SolnerioMessage draft = mDataset.get(currentPos);
					DebugLogger.wtf("thread id:"+draft.getThreadId());
					// A draft with a real thread id opens within its conversation; otherwise it is
					// opened directly for editing.
					if (draft.getThreadId() != AppConst.INVALID_THREAD_ID_VALUE) {
						mActivity.goToConvThread(draft.getRemoteFolder(), draft.getThreadId(), 0L);
					} else {
						mActivity.showDraft(draft);
						mActivity.setSupportDraft(true);
					}
				}
			}
		});

        holder.holderView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Action mode is started before toggling. The toggle then updates that mode's
                // title, and the first long press selects the card.
                mActivity.startActionMode(mFragment);
                toggleSelection(position);
                return true;
            }
        });

        // The activated state mirrors selection, so the card's background can show it after
        // rebinding.
        holder.holderView.setActivated(selectedItems.get(position, false));
	}

	public String getMembersNameWithoutMe(Context context,Member me, int maxNumNames, SolnerioMessage message) {
		// The recipients are copied into an array so the sender can be filtered out before names
		// are joined, up to maxNumNames.
		Member[] members = new Member[message.getRecipients().size()];
		return Member.getNames(context, Group.getMemberListWithoutMe(message.getRecipients().toArray(members), me), maxNumNames);
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

    /**
     * Flips the entry for pos and retitles action mode with the new count, for example "3"
     * selected. When the last entry is removed, action mode is finished. Only the changed card is
     * rebound.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        }
        else {
            selectedItems.put(pos, true);
        }
        String mTitle = mActivity.getString(R.string.n_items_selected,getSelectedItemCount());
        if(mFragment.getActionMode()!= null){
            mFragment.getActionMode().setTitle(mTitle);
        }
        if(selectedItems.size()==0)
            mFragment.getActionMode().finish();
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        // Every card is rebound, so each activated state is reset.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
        List<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public void removeData(int position) {
        // notifyItemRemoved lets the RecyclerView animate only this card instead of rebinding the
        // whole list.
        mDataset.remove(position);
        notifyItemRemoved(position);
    }
}
