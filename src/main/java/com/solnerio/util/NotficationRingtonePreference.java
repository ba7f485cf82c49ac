package com.solnerio.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.solnerio.helper.AppConfigHelper;
import com.wemail.R;

/**
 * Notification sound picker of one account, created in code for the account settings. The chosen
 * sound is kept per account through AppConfigHelper instead of under the preference key; the empty
 * string stands for the system default notification sound, which is also what NotificationHelper
 * plays then.
 */
public class NotficationRingtonePreference extends RingtonePreference {

    private String mEmail;

    public NotficationRingtonePreference(Context context, String email) {
        super(context);
        mEmail = email;
        setKey("ringtone_" + email);
        setTitle(R.string.notification_ringtone);
        setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        setShowDefault(true);
        // "Silent" would be stored as an empty string, which means the default sound.
        setShowSilent(false);
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        AppConfigHelper.setRingtone(getContext(), mEmail, ringtoneUri == null ? "" : ringtoneUri.toString());
        Ringtone ringtone = ringtoneUri == null ? null : RingtoneManager.getRingtone(getContext(), ringtoneUri);
        if (ringtone != null) {
            setSummary(ringtone.getTitle(getContext()));
        }
    }

    @Override
    protected Uri onRestoreRingtone() {
        String ringtone = AppConfigHelper.getRingtone(getContext(), mEmail);
        return TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
    }
}
