/*
 * Holds an int mode with arrays of indices, checked values and labels, stored by reference; array
 * lengths are never compared.
 */
package com.solnerio.logging.events.undo;

public class BatchSelection {
    public int mode;
    public int[] indices;
    public int[] checked;
    public String[] labels;

    public BatchSelection(int mode, int[] indices, int[] checked, String[] labels) {
        this.mode = mode;
        this.indices = indices;
        this.labels = labels;
        this.checked = checked;
    }
}
