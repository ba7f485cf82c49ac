/*
 * Declares an empty class with no fields, methods or behaviour of its own.
 */
package com.solnerio.activity.messagelist;

public class RecordingPanelModule {
}
