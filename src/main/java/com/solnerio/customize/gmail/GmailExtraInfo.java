/*
 * Per-message metadata for one mail service: on top of the uid, seen and flagged fields inherited
 * from MailExtraInfo, it holds gmessage_id, gthread_id and a labels array.
 */
package com.solnerio.customize.gmail;

import com.solnerio.model.MailExtraInfo;

public class GmailExtraInfo extends MailExtraInfo {
    public long gmessage_id;
    public long gthread_id;
    public String[] labels;

    public GmailExtraInfo() {
        super();
    }

    /**
     * Keeps the caller's labels array reference rather than a copy, so later changes to that array
     * show here.
     */
    public GmailExtraInfo(long uid,
                          long gmessage_id,
                          long gthread_id,
                          String[] labels,
                          boolean seen,
                          boolean flagged) {
        super();
        this.uid = uid;
        this.gmessage_id = gmessage_id;
        this.gthread_id = gthread_id;
        this.labels = labels;
        this.seen = seen;
        this.flagged = flagged;
    }

}
