/*
 * Returns the message's stored type as its note type, unchanged.
 */
package com.solnerio.helper;

import com.solnerio.model.SolnerioMessage;

public class SelfNoteHelper {

    public static int determineNoteType(SolnerioMessage pMessage) {
        return pMessage.getType();
    }

}
