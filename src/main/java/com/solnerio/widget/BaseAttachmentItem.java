package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.solnerio.database.DataSource;
import com.solnerio.model.MediaAttachmentInfo;
import com.solnerio.theme.Theme;

/**
 * One attachment in the media screen (grid cell or list row). The constructor calls init, where a
 * subclass builds its views; the adapters then style and fill it.
 */
public abstract class BaseAttachmentItem extends FrameLayout {

    public BaseAttachmentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs inside the constructor, before the subclass's own fields are initialised.
     */
    protected abstract void init(Context context);

    public abstract void setStyle(Theme theme);

    public abstract void setAttachmentInfo(MediaAttachmentInfo info, DataSource datasource);

    public abstract void showAccountIndicator(int color);

    public abstract void hideAccountIndicator();
}
