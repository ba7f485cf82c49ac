/*
 * Binds voice-message rows and plays their audio. getView lays out a row for a sent or received
 * message, builds a PlayVoiceData with the file path, duration and the row's views, and stores it
 * as the tag of both the bubble and the play button. A click reads that tag back: an existing
 * local file is played or stopped through playVoice, and a missing file is first downloaded
 * through a dialog when a connection exists. One shared PlayVoiceData and the id of the playing
 * message let playback callbacks update only the row that still shows that message.
 */
package com.solnerio.activity.messagelist.renderer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.CrashReport;
import com.solnerio.activity.messagelist.MessageListConst;
import com.solnerio.activity.messagelist.MessageListDataProvider;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.dialog.AttachmentDownloadDialog;
import com.solnerio.listener.PlayVoiceListener;
import com.solnerio.model.Attachment;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.model.data.PlayVoiceData;
import com.solnerio.network.NetworkUtil;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.VoiceUtil;
import com.wemail.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class VoiceViewRenderer extends BaseMessageViewRenderer {
    private static final String TAG = "VoiceViewRenderer";

    /**
     * Id of the message whose voice is playing, or -1 when none; playVoice sets it, and a second
     * click or onStop clears it.
     */
    private long mCurrentPlayingMessageId = -1;
    /**
     * Single shared record of the playing voice and the views showing it; it is refreshed through
     * update from the row being bound or the row whose playback starts.
     */
    private final PlayVoiceData mCurrentPlayVoiceData = new PlayVoiceData();

    public VoiceViewRenderer(MessageListDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    public View inflate(Context context) {
        // With a null parent, the XML root's layout attributes are not turned into layout params
        // at this point.
        return LayoutInflater.from(context).inflate(R.layout.voice_message_row, null);
    }

    @Override
    public View getView(View convertView, SolnerioMessage message, int position) {
        Spanned tmp = getCache().getSendToText(message, getMemberMe(), false);
        boolean fromMe = message.isFromMe(getAccount().getEmail());
        Date date = message.getTime();
        message.getContent();
        Attachment[] attachments = message.getAttachments();

        // A fresh holder is filled on every call; it is not stored on the row.
        VoiceViewHolder holder = new VoiceViewHolder();
        holder.sender = (TextView) convertView.findViewById(R.id.sender);
        holder.bubble = convertView.findViewById(R.id.bubble);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.control = (ImageButton) convertView.findViewById(R.id.control);
        holder.audioAnim = (ImageView) convertView.findViewById(R.id.audio_anim);
        holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
        holder.duration = (TextView) convertView.findViewById(R.id.duration);
        TextUtil.setRobotoLight(holder.sender);
        TextUtil.setRobotoLight(holder.time);
        holder.time.setTextColor(ThemeManager.getCurrentTheme(getActivity()).getTimeTextColor());
        // Only the first attachment is used as the voice clip, and its file is looked up in the
        // account's voice directory under the attachment's base name.
        Attachment voice = attachments[0];
        String voice_file_path =
                SolnerioUtil.getVoiceFilePath(getAccount().getEmail()) + "/" + getVoiceFileName(voice);
        holder.control.setImageResource(R.drawable.audio_play_icon_blue_small);
        holder.audioAnim.setBackgroundResource(R.drawable.anim_audio_self);
        final int duration = getCache().getVoiceDuration(voice_file_path);

        // Bundles the message id, path and duration with this row's animation drawable, duration
        // text, play button, position and attachment; the click listener and playback callbacks
        // reach the row only through this object.
        final PlayVoiceData data = new PlayVoiceData(message.getId(), fromMe, voice_file_path,
                (AnimationDrawable) holder.audioAnim.getBackground(), holder.duration,
                holder.control, position, duration, voice);
        // The tag carries the voice data that the click listener reads back
        holder.bubble.setTag(data);
        // Bubble and button carry the same data and listener, so a tap on either one toggles
        // playback.
        holder.bubble.setOnClickListener(voicePlayButtonOnClickListener);
        holder.control.setTag(data);
        holder.control.setOnClickListener(voicePlayButtonOnClickListener);
        // The row shows the playing message, possibly in a recycled view, so the shared data is
        // refreshed from this row and later ticks update these views.
        if (mCurrentPlayingMessageId == message.getId()) {
            mCurrentPlayVoiceData.update(data);
        } else {
            // This recycled row's button last belonged to the playing message but now shows
            // another one, so its animation is stopped and reset to the first frame before the
            // static duration is shown.
            if (mCurrentPlayVoiceData.control == holder.control
                    && mCurrentPlayVoiceData.audioAnimDrawable != null) {
                mCurrentPlayVoiceData.audioAnimDrawable.stop();
                mCurrentPlayVoiceData.audioAnimDrawable.selectDrawable(0);
            }
            holder.duration.setText(TextUtil.getMSSFromMs(duration));
        }

        RelativeLayout.LayoutParams avatarLayoutParams =
                (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
        RelativeLayout.LayoutParams bubbleLayoutParams =
                (RelativeLayout.LayoutParams) holder.bubble.getLayoutParams();

        RelativeLayout.LayoutParams senderLayoutParams =
                (RelativeLayout.LayoutParams) holder.sender.getLayoutParams();
        RelativeLayout.LayoutParams timeLayoutParams = (RelativeLayout.LayoutParams) holder.time.getLayoutParams();
        // Sent messages hide the avatar, anchor avatar and bubble to the right and use the self
        // bubble background and paddings; received messages mirror this to the left. Each rule is
        // cleared with 0 before the opposite one is added, because recycled params keep the rules
        // of the previous binding.
        if (fromMe) {
            holder.avatar.setVisibility(View.GONE);
            avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.bubble.setBackgroundResource(
                    ThemeManager.getCurrentTheme(getActivity()).getSelfBubbleBackground());
            holder.avatar.setLayoutParams(avatarLayoutParams);
            holder.bubble.setPadding(MessageListConst.VOICE_BUBBLE_PADDING_LEFT_SELF,
                    MessageListConst.VOICE_BUBBLE_PADDING_TOP_SELF,
                    MessageListConst.VOICE_BUBBLE_PADDING_RIGHT_SELF,
                    MessageListConst.VOICE_BUBBLE_PADDING_BOTTOM_SELF);
            bubbleLayoutParams.setMargins(MessageListConst.VOICE_BUBBLE_MARGIN_LEFT,
                    MessageListConst.VOICE_BUBBLE_MARGIN_TOP,
                    MessageListConst.VOICE_BUBBLE_MARGIN_RIGHT, 0);
            bubbleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            bubbleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.bubble.setLayoutParams(bubbleLayoutParams);
            senderLayoutParams.setMargins(0, MessageListConst.SENDER_MARGIN_TOP,
                    MessageListConst.SENDER_MARGIN_RIGHT, MessageListConst.SENDER_MARGIN_BOTTOM);
            holder.sender.setLayoutParams(senderLayoutParams);
            timeLayoutParams.setMargins(MessageListConst.VOICE_BUBBLE_PADDING_LEFT_SELF,
                    timeLayoutParams.topMargin, 0, 0);
            holder.time.setLayoutParams(timeLayoutParams);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.avatar.setLayoutParams(avatarLayoutParams);
            holder.bubble.setBackgroundResource(
                    ThemeManager.getCurrentTheme(getActivity()).getOtherBubbleBackground());
            holder.bubble.setPadding(MessageListConst.VOICE_BUBBLE_PADDING_LEFT,
                    MessageListConst.VOICE_BUBBLE_PADDING_TOP,
                    MessageListConst.VOICE_BUBBLE_PADDING_RIGHT,
                    MessageListConst.VOICE_BUBBLE_PADDING_BOTTOM);
            bubbleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            bubbleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The left and right margin constants are swapped relative to the sent branch,
            // mirroring the bubble.
            bubbleLayoutParams.setMargins(MessageListConst.VOICE_BUBBLE_MARGIN_RIGHT,
                    MessageListConst.VOICE_BUBBLE_MARGIN_TOP,
                    MessageListConst.VOICE_BUBBLE_MARGIN_LEFT, 0);
            holder.bubble.setLayoutParams(bubbleLayoutParams);
            senderLayoutParams.setMargins(MessageListConst.SENDER_MARGIN_LEFT,
                    MessageListConst.SENDER_MARGIN_TOP, MessageListConst.SENDER_MARGIN_RIGHT,
                    MessageListConst.SENDER_MARGIN_BOTTOM);
            holder.sender.setLayoutParams(senderLayoutParams);
            // Time is offset by the bubble's margin plus its left padding, keeping its existing
            // top margin.
            timeLayoutParams.setMargins(MessageListConst.VOICE_BUBBLE_MARGIN_RIGHT +
                    MessageListConst.VOICE_BUBBLE_PADDING_LEFT, timeLayoutParams.topMargin, 0, 0);
            holder.time.setLayoutParams(timeLayoutParams);
        }

        holder.avatar.setImageBitmap(getCache().getAvatarBitmap(message));

        holder.sender.setText(tmp);

        holder.time.setText(TextUtil.parseDateText(date));
        return convertView;
    }

    /**
     * Reduces the attachment name to its last path segment, treating backslashes as separators.
     * Example: a\b/clip.amr becomes a/b/clip.amr, whose last segment is clip.amr. A name whose
     * last segment is .. or . yields an empty string, and a null name returns null.
     */
    private static String getVoiceFileName(Attachment voice) {
        String name = voice.getName();
        if (name == null) {
            return null;
        }
        name = new File(name.replace('\\', '/')).getName();
        if (name.equals("..") || name.equals(".")) {
            return "";
        }
        return name;
    }

    /**
     * True while the views held for the playing voice still show its message, that is, the row
     * was not rebound to another message.
     */
    private boolean viewsShowCurrentVoice() {
        // getView replaces the button's tag on every bind, so comparing message ids shows whether
        // the row was recycled.
        Object tag = mCurrentPlayVoiceData.control.getTag();
        return tag instanceof PlayVoiceData
                && ((PlayVoiceData) tag).message_id == mCurrentPlayVoiceData.message_id;
    }

    /**
     * Reads the tag set in getView and asks the cache again for the duration, since after a
     * download the file exists where it did not when the row was bound.
     */
    private void updateDuration(View tmp) {
        PlayVoiceData data = (PlayVoiceData) tmp.getTag();
        String voice_file_path = data.voice_file_path;
        int duration = getCache().getVoiceDuration(voice_file_path);
        data.updateDuration(duration);
    }

    View.OnClickListener voicePlayButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View listItemView) {
            final PlayVoiceData data = (PlayVoiceData) listItemView.getTag();
            // A new listener is built per click; its callbacks act on the shared
            // mCurrentPlayVoiceData rather than on data, and only onStart first copies data into
            // it.
            PlayVoiceListener listener = new PlayVoiceListener() {
                @Override
                public void onStop() {
                    // The playing id is cleared only when a drawable is held; the views are reset
                    // only if the row still shows the stopped message, so a recycled row keeps its
                    // new content.
                    if (mCurrentPlayVoiceData.audioAnimDrawable != null) {
                        if (viewsShowCurrentVoice()) {
                            mCurrentPlayVoiceData.audioAnimDrawable.stop();
                            mCurrentPlayVoiceData.audioAnimDrawable.selectDrawable(0);
                            mCurrentPlayVoiceData.control.setImageResource(
                                    R.drawable.audio_play_icon_blue_small);
                            // Shows the stored length again in place of the elapsed time written
                            // by onTick.
                            mCurrentPlayVoiceData.tvDuration
                                    .setText(TextUtil.getMSSFromMs(mCurrentPlayVoiceData.length));
                        }
                        mCurrentPlayingMessageId = -1;
                    }
                    GATrackerManager.sendButtonClickEvent(getActivity(), "ConversationView",
                            "voice_stop");
                }

                @Override
                public void onStart() {
                    // Points the shared data at this click's row before starting its animation and
                    // switching the icon to pause.
                    mCurrentPlayVoiceData.update(data);
                    mCurrentPlayVoiceData.audioAnimDrawable.start();
                    mCurrentPlayVoiceData.control
                            .setImageResource(R.drawable.audio_pause_icon_blue_small);
                    GATrackerManager.sendButtonClickEvent(getActivity(), "ConversationView",
                            "voice_play");
                }

                @Override
                public void onTick(int index, int duration) {
                    // Ticks are dropped while the held row shows another message.
                    if (!viewsShowCurrentVoice()) {
                        return;
                    }
                    mCurrentPlayVoiceData.tvDuration.setText(TextUtil.getMSSFromMs(duration));
                    mCurrentPlayVoiceData.control
                            .setImageResource(R.drawable.audio_pause_icon_blue_small);
                }
            };
            String path = data.voice_file_path;
            // An empty path is only logged; nothing plays.
            if (TextUtils.isEmpty(path)) {
                DebugLogger.d("path of voice file is empty!!!");
            } else {
                File file = new File(path);
                // A local file plays or stops at once; otherwise it has to be downloaded first.
                if (file != null && file.exists()) {
                    playVoice(data, listener);
                } else {
                    // Without a connection only a toast is shown and no download is attempted.
                    if (NetworkUtil.isConnected(getActivity())) {
                        AttachmentDownloadDialog.newInstance(data.voiceFile, getAccount(),
                                new AttachmentDownloadDialog.DownloadResultListener() {

                                    @Override
                                    public void onDownloadFinish() {
                                        // Plays only if the download left a file at the path; the
                                        // duration is refreshed first so the row shows the real
                                        // length.
                                        File file = new File(data.voice_file_path);
                                        if (file != null && file.exists()) {
                                            updateDuration(listItemView);
                                            playVoice(data, listener);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed() {
                                        AlertDialog.Builder builder =
                                                new AlertDialog.Builder(getActivity());
                                        builder.setMessage(R.string.error_download_voice_fail);
                                        // Retry clicks the row again, which reruns this click
                                        // handler and opens a new download dialog, but only while
                                        // the file is still absent.
                                        builder.setPositiveButton(R.string.retry,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        File file = new File(data.voice_file_path);
                                                        if (file == null || !file.exists()) {
                                                            listItemView.performClick();
                                                        }
                                                    }
                                                });
                                        builder.setNegativeButton(R.string.cancel, null);
                                        builder.show();
                                    }
                                }).show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "");
                    } else {
                        Toast.makeText(getActivity(), R.string.error_no_connections, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    };

    /**
     * Toggles playback. A click on the playing message stops it and clears the id; a click on any
     * other message starts it, and its id is recorded only after play returns without throwing.
     * Example: with message 7 playing, a click on 7 stops it, while a click on 9 calls play for 9
     * and records 9.
     */
    private void playVoice(PlayVoiceData data, PlayVoiceListener listener) {
        try {
            if (mCurrentPlayingMessageId == data.message_id) {
                VoiceUtil.stopPlaying();
                mCurrentPlayingMessageId = -1;
            } else {
                VoiceUtil.play(data.voice_file_path, true, listener);
                mCurrentPlayingMessageId = data.message_id;
            }
        } catch (IllegalArgumentException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        } catch (SecurityException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        } catch (IllegalStateException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        } catch (IOException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }
    }
}
