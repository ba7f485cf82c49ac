package com.solnerio.helper;

import android.graphics.Bitmap;

import com.solnerio.database.DataSource;
import com.solnerio.model.Attachment;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.SolnerioUtil;

public class MediaHelper {
    private static final String TAG = "MediaHelper";

    /**
     * Get bitmap of cover photo for the given group.
     * Picks the first image attachment of the latest message that was not sent by the given member.
     */
    public static Bitmap getGroupBackground(DataSource dataSource, Group group, Member solnerioOwner) {
        Bitmap cover = null;
        // Only groups of type 0 get a cover; every other type returns null.
        switch (group.getType()) {
            case 0:
                // Assumes the group's latest message id resolves to a stored message, because
                // getAttachments is called on the result directly.
                Attachment[] attachments = dataSource.getMessageByMessageId(group.getLatestMessageId()).getAttachments();
                if (attachments == null || attachments.length == 0) {
                    break;
                }
                for (Attachment a : attachments) {
                    // The first image attachment not sent by the owner wins; later ones are never
                    // looked at.
                    if (SolnerioUtil.isImageFile(a) && !a.getMessage().getFrom().equals(solnerioOwner)) {
                        cover = ImageUtil.loadBitmapFromFile(a.getPreviewFilePath());
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return cover;
    }
}
