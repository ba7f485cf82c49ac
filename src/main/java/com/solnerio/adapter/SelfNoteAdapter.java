/*
 * Feeds a sticky-header list of self-note messages, grouped under one header per calendar day,
 * with two row layouts: a voice row for type 3 and a common row for every other type, showing text
 * and an attachment grid. getView picks the layout through getItemViewType, reuses a recycled row
 * only when its tagged holder has the matching class, and fills it through the setup methods. The
 * filter always reads the full list mMessages and publishes its result into mData, which every
 * count, item and header lookup reads. A tap on an attachment opens the image viewer, opens a
 * local file through the fragment, or downloads the file first and then opens it.
 */
package com.solnerio.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.helper.AccountHelper;
import com.solnerio.activity.BaseActivity;
import com.solnerio.fragment.BaseSelfNoteFragment;
import com.solnerio.model.Attachment;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.DownloadUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.ExpandHeightGridView;
import com.solnerio.widget.TopRightRoundedView;
import com.wemail.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelfNoteAdapter extends BaseAdapter implements Filterable, StickyListHeadersAdapter {
    /**
     * Filter constraints matched ignoring case in performFiltering: the image one keeps type-2
     * messages and the link one keeps type-4 messages.
     */
    public static final String SELF_NOTE_TYPE_MESSAGE = "SELF_NOTE_TYPE_MESSAGE";
    public static final String SELF_NOTE_TYPE_IMAGE = "SELF_NOTE_TYPE_IMAGE";
    public static final String SELF_NOTE_TYPE_LINK = "SELF_NOTE_TYPE_LINK";
    private Activity mActivity;
    /**
     * Complete list as passed to the constructor; filtering always starts from here.
     */
    private List<SolnerioMessage> mMessages;
    /**
     * The list actually displayed; it starts as the same object as mMessages and is replaced by
     * each published filter result.
     */
    private List<SolnerioMessage> mData;
    /**
     * Not assigned in this class; the attachment grid's click listener uses it to forward taps on
     * padding cells, so it must be set before such a tap.
     */
    public StickyListHeadersListView mParentListView;
    private BaseSelfNoteFragment mFragment;
    private LayoutInflater mInflater;
    /**
     * View type ids must stay in the range 0 to TYPE_COUNT - 1, because the list sizes its
     * recycling pools from getViewTypeCount.
     */
    private static final int TYPE_COMMON = 0;
    private static final int TYPE_VOICE = 1;
    private static final int TYPE_COUNT = 2;
    public static final String TAG = "SelfNoteAdapter";
    private int[] mSectionIndices;
    /**
     * Off until setShowAccountIndicator turns it on; read on every row bind.
     */
    private boolean mShowAccountIndicator = false;

    public SelfNoteAdapter(Activity activity, List<SolnerioMessage> messages, BaseSelfNoteFragment fragment) {
        mMessages = messages;
        mData = mMessages;
        mActivity = activity;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SolnerioMessage getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 3 selects the voice layout; every other value, including unknown ones, gets
        // the common row.
        int type = TYPE_COMMON;
        final SolnerioMessage msg = getItem(position);
        switch (msg.getType()) {
            case 3:
                type = TYPE_VOICE;
                break;
        }
        return type;
    }

    protected void prepareHolder(SelfNoteViewHolder holder, View view) {
        // Looks up the views both layouts share and sets fonts once per inflated row, so binding a
        // recycled row does not repeat this work.
        holder.subject = (TextView) view.findViewById(R.id.subject);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.timeDate = (TextView) view.findViewById(R.id.time_date);
        holder.separator = (ImageView) view.findViewById(R.id.separator);
        TextUtil.setRobotoBold(holder.subject);
        TextUtil.setRobotoRegular(holder.timeDate);
        holder.accountIndicatorUp = (TopRightRoundedView) view.findViewById(R.id.account_indicator_up);
        holder.accountIndicatorBottom = view.findViewById(R.id.account_indicator_bottom);
    }

    protected void prepareCommonHolder(SelfNoteCommonViewHolder holder, View view) {
        prepareHolder(holder, view);
        holder.content = (TextView) view.findViewById(R.id.content);
        holder.attachmentContainer = (ExpandHeightGridView) view
                .findViewById(R.id.attachment_container);
        TextView filename = (TextView) view
                .findViewById(R.id.filename);
        TextUtil.setRobotoLight(holder.content);
    }

    protected void prepareVoiceHolder(SelfNoteVoiceViewHolder holder, View view) {
        prepareHolder(holder, view);
    }

    /**
     * Fills the fields shared by both row kinds. The separator shows only when the next row
     * starts a new day header.
     */
    protected void setupHolder(SelfNoteViewHolder holder, final SolnerioMessage msg, int position) {
        setSubject(holder, msg);
        setIcon(holder, msg);
        holder.timeDate.setText(TextUtil.parseDateTextAbsolute(msg.getTime()));
        // Reset first because the holder may come from a recycled row that showed its separator.
        holder.separator.setVisibility(View.GONE);
        // Example: if rows 4 and 5 fall on different days their header ids differ, so row 4 shows
        // a separator; the last row never shows one because it has no next row.
        int nextPostion = position + 1;
        if (nextPostion < getCount()) {
            if (getHeaderId(nextPostion) != getHeaderId(position)) {
                holder.separator.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setupCommonHolder(SelfNoteCommonViewHolder holder, final SolnerioMessage msg,
            int position) {
        // Content and attachments are bound first, then the shared fields, then the account
        // stripe; the voice path applies the stripe in getVoiceView instead.
        setContent(holder, msg);
        setAttachments(holder, msg, position);
        setupHolder(holder, msg, position);
        setupAccountIndicator(holder, msg.getAccount());
    }

    protected void setupAccountIndicator(SelfNoteViewHolder holder, final String account) {
        // Both indicator views are set on every bind, so a recycled row never keeps another row's
        // color or visibility.
        if (mShowAccountIndicator) {
            // The color comes from the message's account string, so all notes of one account share
            // a stripe color.
            int color = AccountIndicatorUtil.getColor(account);
            holder.accountIndicatorUp.setVisibility(View.VISIBLE);
            holder.accountIndicatorUp.setViewColor(color);
            holder.accountIndicatorBottom.setVisibility(View.VISIBLE);
            holder.accountIndicatorBottom.setBackgroundColor(color);
        } else {
            holder.accountIndicatorUp.setVisibility(View.GONE);
            holder.accountIndicatorBottom.setVisibility(View.GONE);
        }
    }

    protected void setupVoiceHolder(SelfNoteVoiceViewHolder holder, final SolnerioMessage msg,
            int position) {
        setupHolder(holder, msg, position);
    }

    public View getCommonView(int position, View convertView, ViewGroup parent) {
        SolnerioMessage msg = getItem(position);
        final SelfNoteCommonViewHolder holder;

        // A view whose tag is not a common holder, such as a recycled voice row, is not reused; a
        // new common row is inflated so the two layouts are never mixed.
        if (convertView != null && convertView.getTag() != null
                && convertView.getTag() instanceof SelfNoteCommonViewHolder) {
            holder = (SelfNoteCommonViewHolder) convertView.getTag();
        } else {
            // Passing the parent with attach set to false gives the row the parent's layout params
            // while leaving attachment to the list.
            convertView = getInflater().inflate(R.layout.self_note_common_row, parent, false);
            holder = new SelfNoteCommonViewHolder();

            prepareCommonHolder(holder, convertView);

            convertView.setTag(holder);
        }

        setupCommonHolder(holder, msg, position);

        return convertView;
    }

    public View getVoiceView(int position, View convertView, ViewGroup parent) {
        SolnerioMessage msg = getItem(position);
        final SelfNoteVoiceViewHolder holder;

        // Same reuse rule as the common row, keyed on the voice holder class.
        if (convertView != null && convertView.getTag() != null
                && convertView.getTag() instanceof SelfNoteVoiceViewHolder) {
            holder = (SelfNoteVoiceViewHolder) convertView.getTag();
        } else {
            convertView = getInflater().inflate(R.layout.self_note_voice_row, parent, false);
            holder = new SelfNoteVoiceViewHolder();

            prepareVoiceHolder(holder, convertView);

            convertView.setTag(holder);
        }

        setupVoiceHolder(holder, msg, position);
        setupAccountIndicator(holder, msg.getAccount());

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        int type = getItemViewType(position);
        // The default branch sends any unexpected type to the common row.
        switch (type) {
            case TYPE_VOICE:
                view = getVoiceView(position, convertView, parent);
                break;
            case TYPE_COMMON:
            default:
                view = getCommonView(position, convertView, parent);
                break;
        }

        return view;
    }

    private void setSubject(SelfNoteViewHolder holder, final SolnerioMessage msg) {
        // A null or empty subject hides the view so the row keeps no blank line.
        if (TextUtils.isEmpty(msg.getSubject())) {
            holder.subject.setVisibility(View.GONE);
        } else {
            holder.subject.setVisibility(View.VISIBLE);
            holder.subject.setText(msg.getSubject());
        }
    }

    private void setContent(SelfNoteCommonViewHolder holder, final SolnerioMessage msg) {
        // Null, empty or whitespace-only content hides the view. Otherwise at most 80 characters
        // show: a 200-character note is cut to indices 0 to 79, while a 50-character one shows
        // whole.
        if (!TextUtils.isEmpty(msg.getContent()) && !TextUtils.isEmpty(msg.getContent().trim())) {
            holder.content.setVisibility(View.VISIBLE);
            String content = msg.getContent();
            if (content.length() >= 80) {
                content = content.substring(0, 80);
            }
            holder.content.setText(content);
        } else {
            holder.content.setVisibility(View.GONE);
        }
        // Kept non-focusable so the text view does not take focus from the list row.
        holder.content.setFocusable(false);
    }

    private void setIcon(SelfNoteViewHolder holder, final SolnerioMessage msg) {
        // Picks the small icon by type: 2 image, 4 link, 3 voice; 0, 1 and any other value fall
        // back to the note icon.
        switch (msg.getType()) {
            case 2:
                holder.icon.setImageResource(R.drawable.icon_self_image_small);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.icon_self_link_small);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.icon_self_voice_small);
                break;
            case 0:
            case 1:
            default:
                holder.icon.setImageResource(R.drawable.icon_self_note_small);
                break;
        }
    }

    private void setAttachments(SelfNoteCommonViewHolder holder, final SolnerioMessage msg,
            int position) {
        // A new grid adapter is built on every bind. Its constructor sees an empty list, giving a
        // padding count of 0, and the notifyDataSetChanged call after filling recomputes the
        // padding from the adapter's attachments.
        if (msg.getAttachments() != null) {
            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
            TransparentFileThumbnailAdapter adapter = new TransparentFileThumbnailAdapter(mActivity,
                    attachments, R.layout.bubble_attachment_grid_item_self_note, false);
            holder.attachmentContainer.setAdapter(adapter);
            holder.attachmentContainer.setSelector(R.drawable.transparent_selector);
            attachments.addAll(Arrays.asList(msg.getAttachments()));
            adapter.notifyDataSetChanged();
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            // The listener gets this row's attachment list and list position, so each bind
            // replaces the previous row's listener.
            setAttachmentClickListener(holder, msg, attachments, position);
        } else {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
        // Non-focusable for the same reason as the content view.
        holder.attachmentContainer.setFocusable(false);
    }

    private void setAttachmentClickListener(SelfNoteCommonViewHolder holder, final SolnerioMessage msg,
            final ArrayList<Attachment> attachments, final int listViewPosition) {
        holder.attachmentContainer
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(android.widget.AdapterView<?> adapterView, View view,
                            int position, long id) {
                        // Clicks on padding cells go to the parent list row
                        if (position >= attachments.size()) {
                            // Uses this row's list position so a padding cell acts like a tap on
                            // the row itself.
                            mParentListView.getWrappedList().performItemClick(adapterView,
                                    listViewPosition, id);
                            return;
                        }
                        Attachment attachment = attachments.get(position);
                        String filePath = attachment.getLocalFilePath();
                        File file = null;
                        // Cleared on each tap; only the open and download paths set it again, so
                        // after an image-viewer tap it stays null.
                        mFragment.mTargetFile = null;
                        if (filePath != null) {
                            file = new File(filePath);
                        }
                        if (file != null) {
                            if (SolnerioUtil.isAndroidSupportedImageDecodeFormat(attachment)) {
                                // Collects only the attachments that pass the image check, so the
                                // index passed below is the tapped one's position among them.
                                // Example: in [doc, img1, img2] where only img1 and img2 pass,
                                // tapping img2 gives index 1.
                                ArrayList<Attachment> imageAttachment = new ArrayList<Attachment>();
                                for (Attachment a : attachments) {
                                    if (SolnerioUtil
                                            .isAndroidSupportedImageDecodeFormat(a)) {
                                        imageAttachment.add(a);
                                    }
                                }
                                ((BaseActivity) mActivity).goToImageViewer(msg.getAccount(),
                                        msg.getId(),
                                        msg.isInSync() || msg.isPendingNewUid() || msg.isUnassigned(),
                                        imageAttachment.indexOf(attachment), msg.getSubject());
                            } else if (file.exists()) {
                                mFragment.mTargetFile = file;
                                DownloadUtil.openFile(mFragment, file);
                            } else {
                                // A non-image with a local path whose file is missing gets
                                // downloaded with the message's account, then opened when done.
                                ProgressDialog progressDialog = new ProgressDialog(mActivity);
                                DownloadUtil.startDownloadDialog(mActivity,
                                        AccountHelper.getAccount(mActivity, msg.getAccount()),
                                        new Attachment[] {
                                    attachment
                                }, new DownloadUtil.OnFileDownloadListener() {

                                    @Override
                                    public void onDownloadFinish(File file) {
                                        mFragment.mTargetFile = file;
                                        DownloadUtil.openFile(mFragment, file);
                                    }
                                }, progressDialog);
                            }
                        } else {
                            // With no local path at all the attachment is always downloaded with
                            // the message's account before it is opened.
                            ProgressDialog progressDialog = new ProgressDialog(mActivity);
                            DownloadUtil.startDownloadDialog(mActivity,
                                    AccountHelper.getAccount(mActivity, msg.getAccount()),
                                    new Attachment[] {
                                attachment
                            }, new DownloadUtil.OnFileDownloadListener() {

                                @Override
                                public void onDownloadFinish(File file) {
                                    mFragment.mTargetFile = file;
                                    DownloadUtil.openFile(mFragment, file);
                                }
                            }, progressDialog);
                        }
                    }
                });
    }

    private void openImageViewer() {

    }

    private LayoutInflater getInflater() {
        // Fetched once from the activity on first use and cached.
        if (mInflater == null) {
            mInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return mInflater;
    }

    /**
     * Row views cached on the row through setTag; the subclasses let getCommonView and
     * getVoiceView tell a recycled row's layout by holder class.
     */
    static class SelfNoteViewHolder {
        public TopRightRoundedView accountIndicatorUp;
        public View accountIndicatorBottom;
        public TextView subject;
        public ImageView icon;
        public TextView timeDate;
        public ImageView separator;
    }

    static class SelfNoteCommonViewHolder extends SelfNoteViewHolder {
        public TextView content;
        public ExpandHeightGridView attachmentContainer;
    }

    static class SelfNoteVoiceViewHolder extends SelfNoteViewHolder {
    }

    @Override
    public Filter getFilter() {
        // A new Filter each call. Under Android's Filter contract performFiltering runs on a
        // worker thread and publishResults on the UI thread.
        return new Filter() {
             @Override
             protected FilterResults performFiltering(CharSequence constraint) {
                 FilterResults oReturn = new FilterResults();
                 List<SolnerioMessage> results = new ArrayList<SolnerioMessage>();
                 // Any non-empty constraint other than the image and link ones keeps messages
                 // whose content, or failing that whose subject, contains it ignoring case.
                 // Example: "Milk" keeps a note whose content is "buy milk" or whose subject is
                 // "MILK list".
                 if (constraint != null && !TextUtils.isEmpty(constraint.toString())) {
                     for (SolnerioMessage msg: mMessages) {
                         if (constraint.toString().equalsIgnoreCase(SELF_NOTE_TYPE_IMAGE)) {
                             if (msg.getType() == 2) {
                                 results.add(msg);
                             }
                             continue;
                         }
                         if (constraint.toString().equalsIgnoreCase(SELF_NOTE_TYPE_LINK)) {
                             if (msg.getType() == 4) {
                                 results.add(msg);
                             }
                             continue;
                         }
                         String messageContent = msg.getContent();
                         String messageSubject = msg.getSubject();
                         if (!TextUtils.isEmpty(messageContent) && messageContent.toLowerCase().contains(constraint.toString().toLowerCase())) {
                             results.add(msg);
                         } else if (!TextUtils.isEmpty(messageSubject) && messageSubject.toLowerCase().contains(constraint.toString().toLowerCase())) {
                             results.add(msg);
                         }
                     }
                 } else {
                     // A null or empty constraint returns mMessages itself rather than a copy, so
                     // mData refers to the full list again.
                     results = mMessages;
                 }
                 oReturn.values = results;
                 oReturn.count = results.size();
                 return oReturn;
             }

             @SuppressWarnings("unchecked")
             @Override
             protected void publishResults(CharSequence constraint, FilterResults results) {
                 mData = (ArrayList<SolnerioMessage>) results.values;
                 // Redraws the list from the new mData, which also recomputes the day headers and
                 // separators.
                 notifyDataSetChanged();
             }
         };
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SelfNoteHeaderHolder holder;
        if (convertView == null) {
            holder = new SelfNoteHeaderHolder();
            convertView = mInflater.inflate(R.layout.self_note_list_header, parent, false);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            TextUtil.setRobotoLight(holder.time);
            convertView.setTag(holder);
        } else {
            holder = (SelfNoteHeaderHolder) convertView.getTag();
        }
        // Header text is the day of the item at this position; the sticky list draws one header
        // per run of equal header ids.
        holder.time.setText(TextUtil.parseDateTextHeader((getItem(position).getTime())));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Formats the item's date as year, month and day digits in the default time zone and
        // parses them as a long, so any two times on the same calendar day share an id and the
        // next day gets a different one.
        Date time = getItem(position).getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return Long.valueOf(sdf.format(time));
    }

    static class SelfNoteHeaderHolder {
        TextView time;
    }

    public void setShowAccountIndicator(boolean showAccountIndicator) {
        // Only read during binding, so rows already on screen keep their stripe state until they
        // are rebound.
        mShowAccountIndicator = showAccountIndicator;
    }

    // Pads the attachment grid with empty cells so the last row of 3 is filled
    class TransparentFileThumbnailAdapter extends FileThumbnailAdapter {
        /**
         * Number of blank cells appended after the real attachments.
         */
        public int emptyGridCount;

        public TransparentFileThumbnailAdapter(Context context, ArrayList<Attachment> attachments,
                int gridItemLayoutId, boolean showSelected) {
            super(context, attachments, gridItemLayoutId, showSelected);
            // Blank cells needed to fill the last row of 3, as notifyDataSetChanged computes it.
            emptyGridCount = (3 - attachments.size() % 3) % 3;
        }

        @Override
        public void notifyDataSetChanged() {
            // Example: 4 attachments leave 4 % 3 = 1, so 2 blank cells and a count of 6; 3 or 0
            // attachments leave no padding.
            emptyGridCount = attachments.size() % 3;
            if (emptyGridCount != 0) {
                emptyGridCount = 3 - attachments.size() % 3;
            }
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Positions past the real attachments get a fresh transparent ImageView whose sides
            // both come from the grid width dimension; these cells are never recycled.
            if (position >= attachments.size()) {
                ImageView iv = new ImageView(mActivity);
                view = iv;
                int rh = mActivity.getResources().getDimensionPixelSize(
                        R.dimen.bubble_attachment_grid_width);
                int rw = mActivity.getResources().getDimensionPixelOffset(
                        R.dimen.bubble_attachment_grid_width);

                iv.setLayoutParams(new AbsListView.LayoutParams(rw, rh));
                iv.setImageResource(R.drawable.transparent_selector);
            } else {
                view = super.getView(position, convertView, parent);
            }
            return view;
        }

        @Override
        public int getCount() {
            // Includes the padding cells, so the grid asks getView for those extra positions.
            return attachments.size() + emptyGridCount;
        }
    }
}
