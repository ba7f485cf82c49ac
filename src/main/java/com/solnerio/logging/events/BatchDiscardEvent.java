/*
 * Event object that hands a GroupCardBatchDiscardListener reference, stored as passed, to whoever
 * receives the event.
 */
package com.solnerio.logging.events;

import com.solnerio.fragment.groupcard.ui.GroupCardBatchDiscardListener;

public class BatchDiscardEvent {
    public GroupCardBatchDiscardListener listener;

    public BatchDiscardEvent(GroupCardBatchDiscardListener listener) {
        this.listener = listener;
    }
}
