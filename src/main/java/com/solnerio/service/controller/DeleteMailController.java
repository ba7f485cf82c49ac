/*
 * Deletes a set of messages by UID from an account's mail server label or folder, with a timing
 * event started first and discarded when there is nothing to delete.
 */
package com.solnerio.service.controller;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

public class DeleteMailController extends MailServiceComponent {
    public DeleteMailController(Context context, DataSource ds) {
        super(context, ds);
    }

    public void deleteMail(IMAPClient client, Account a, long[] uid, String label, int provider) {
        if (accountNotAvaliable(a)) {
            DebugLogger.e("Account is null");
            return;
        }
        TimeEvent timeEvent = new TimeEvent("delete_mail", a.getEmail(), a.getProvider());
        TimerUtil.recordStartTime(timeEvent.toString());
        // A null or empty UID array makes no server call and removes the timer entry just
        // recorded.
        if (uid == null || uid.length == 0) {
            TimerUtil.removeTimeEvent(timeEvent.toString());
            return;
        }
        client.deleteMail(a, uid, label);
    }
}
