/*
 * Event object carrying one int index, stored without range checks.
 */
package com.solnerio.logging.events;

public class IndexEvent {
    public int index;

    public IndexEvent(int index) {
        this.index = index;
    }
}
