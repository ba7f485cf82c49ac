/*
 * Holds three int ids, for a tutorial item's title, description and preview image, set once in the
 * constructor and only read afterwards.
 */
package com.solnerio.model;

public class TutorialItem {
    private int titleResId;
    private int descriptionResId;
    private int previewResId;

    public TutorialItem(int titleResId, int descriptionResId, int previewResId) {
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
        this.previewResId = previewResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public int getPreviewResId() {
        return previewResId;
    }
}
