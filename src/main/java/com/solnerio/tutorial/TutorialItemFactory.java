/*
 * Maps each tutorial type to a TutorialItem that holds its subject string, description string and
 * drawable resource ids. Callers pass an enum constant and get a new item on each call; the nested
 * enum lists the types that the switch handles.
 */
package com.solnerio.tutorial;

import com.solnerio.model.TutorialItem;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

public class TutorialItemFactory {

    /**
     * Every current constant has its own case, so null comes back only through the default branch,
     * which logs the unhandled type. A null tutorialType throws NullPointerException at the
     * switch.
     */
    public static TutorialItem create(TutorialType tutorialType){
        TutorialItem item = null;

        switch(tutorialType){
            case UNIFIED_INBOX:
                item = new TutorialItem(
                        R.string.tutorial_subject_unified,
                        R.string.tutorial_description_unified,
                        R.drawable.tutorial_unified);
                break;
            case THREAD_GROUPING:
                item = new TutorialItem(
                        R.string.tutorial_subject_cards,
                        R.string.tutorial_description_cards,
                        R.drawable.tutorial_cards);
                break;
            case MESSENGER_LIKE:
                item = new TutorialItem(
                        R.string.tutorial_subject_conversation,
                        R.string.tutorial_description_conversation,
                        R.drawable.tutorial_conversation);
                break;
            case VOICE_MAIL:
                item = new TutorialItem(
                        R.string.tutorial_subject_voice,
                        R.string.tutorial_description_voice,
                        R.drawable.tutorial_voice);
                break;
            case ATTACHMENT_MANAGEMENT:
                item = new TutorialItem(
                        R.string.tutorial_subject_attachments,
                        R.string.tutorial_description_attachments,
                        R.drawable.tutorial_attachments);
                break;
            default:
                DebugLogger.e("TutorialItem " + tutorialType + " not implemented in factory");
                break;
        }

        return item;
    }

    /**
     * Declaration order fixes the ordinal values, but the switch in create matches by constant,
     * not by position.
     */
    public enum TutorialType {
        UNIFIED_INBOX,
        THREAD_GROUPING,
        MESSENGER_LIKE,
        VOICE_MAIL,
        ATTACHMENT_MANAGEMENT
    };
}
