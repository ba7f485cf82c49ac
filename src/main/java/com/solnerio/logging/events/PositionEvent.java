/*
 * Event object carrying one int position; no bounds are checked.
 */
package com.solnerio.logging.events;

public class PositionEvent {
    public int position;

    public PositionEvent(int position) {
        this.position = position;
    }
}
