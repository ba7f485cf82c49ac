package com.solnerio.mail2;

import com.solnerio.constant.MailFolderConst;

public class TrashMoveChecker {
  /**
   * True only when the second argument equals WEMAIL_TRASH and the first equals WEMAIL_INBOX or
   * WEMAIL_SOCIAL_PROMOTION; a null second argument throws.
   */
  public static boolean isMovedFromInboxToTrash(String fromFolderName, String toFolderName) {

    return toFolderName.equals(MailFolderConst.WEMAIL_TRASH)
        && (fromFolderName.equals(MailFolderConst.WEMAIL_INBOX) || fromFolderName
            .equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION));
  }
}
