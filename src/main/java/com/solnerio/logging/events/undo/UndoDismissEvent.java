/*
 * Marker event with no data; receivers match on its type alone.
 */
package com.solnerio.logging.events.undo;

public class UndoDismissEvent {
    public UndoDismissEvent() {
    }
}
