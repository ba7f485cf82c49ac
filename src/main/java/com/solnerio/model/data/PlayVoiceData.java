package com.solnerio.model.data;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnerio.model.Attachment;
import com.solnerio.util.TextUtil;

/**
 * The voice message of a list row and the row's views that show its playback. The renderer keeps
 * one instance for the message playing and copies a row's data into it with update.
 */
public class PlayVoiceData {
    public long message_id;
    public boolean fromMe;
    public String voice_file_path;
    public AnimationDrawable audioAnimDrawable;
    public TextView tvDuration;
    public ImageButton control;
    public int position;
    // duration in milliseconds
    public int length;
    public Attachment voiceFile;

    public PlayVoiceData() {
    }

    public PlayVoiceData(long messageId, boolean fromMe, String voiceFilePath, AnimationDrawable audioAnimDrawable,
                         TextView tvDuration, ImageButton control, int position, int length, Attachment voiceFile) {
        this.message_id = messageId;
        this.fromMe = fromMe;
        this.voice_file_path = voiceFilePath;
        this.audioAnimDrawable = audioAnimDrawable;
        this.tvDuration = tvDuration;
        this.control = control;
        this.position = position;
        this.length = length;
        this.voiceFile = voiceFile;
    }

    public void update(PlayVoiceData other) {
        message_id = other.message_id;
        fromMe = other.fromMe;
        voice_file_path = other.voice_file_path;
        audioAnimDrawable = other.audioAnimDrawable;
        tvDuration = other.tvDuration;
        control = other.control;
        position = other.position;
        length = other.length;
        voiceFile = other.voiceFile;
    }

    /**
     * Sets the duration read after the file was downloaded and shows it in the row.
     */
    public void updateDuration(int length) {
        this.length = length;
        tvDuration.setText(TextUtil.getMSSFromMs(length));
    }
}
