package com.solnerio.event.type;

/**
 * Posted on the EventDispatcher bus when the stored card groups changed.
 */
public class GroupsChangedEvent {
}
