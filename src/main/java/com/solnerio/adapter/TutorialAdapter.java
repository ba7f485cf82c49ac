/*
 * Pages through a list of tutorial items, each showing a title, a description and a preview image
 * taken from the item's resource ids. instantiateItem takes a view from the recycle queue or
 * inflates a new one, binds it and adds it to the pager. destroyItem removes the page and queues
 * its view for the next instantiateItem. The view itself serves as the page key, which
 * isViewFromObject compares by identity.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.model.TutorialItem;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TutorialAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private final Context context;
    private List<TutorialItem> items;
    /**
     * Views released by destroyItem and waiting for reuse; it only holds views that were once on
     * screen.
     */
    Queue<View> recycledViews = new LinkedList<View>();

    public TutorialAdapter(Context context, List<TutorialItem> items) {
        this.context = context;
        this.items = items;
    }

    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return inflater;
    }

    public View createView(ViewGroup parent) {
        // Fonts are set once at inflate time, and the holder tag set here is what configView later
        // requires.
        View view = getInflater().inflate(R.layout.tutorial_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        TextUtil.setRobotoLight(holder.subjectTextView);
        TextUtil.setRobotoLight(holder.descriptionTextView);
        view.setTag(holder);
        return view;
    }

    public View configView(View view, TutorialItem tutorialItem) {
        // With a null item or a tag that is not a ViewHolder the view is returned unchanged, so a
        // reused view keeps the previous page's content.
        if (tutorialItem != null && view.getTag() != null
                && view.getTag() instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.subjectTextView.setText(tutorialItem.getTitleResId());
            holder.descriptionTextView.setText(tutorialItem.getDescriptionResId());
            holder.previewImageView.setImageResource(tutorialItem.getPreviewResId());
        }
        return view;
    }

    private TutorialItem getItem(int position) {
        // Returns null instead of throwing for a null list or an out-of-range position.
        return (items != null && items.size() > position && position >= 0) ? items.get(position)
                : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        if (recycledViews.isEmpty()) {
            view = createView(container);
        } else {
            // Reuse a view released by destroyItem.
            view = recycledViews.poll();

        }
        configView(view, getItem(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycledViews.add((View) object);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    class ViewHolder {
        TextView subjectTextView;
        TextView descriptionTextView;
        ImageView previewImageView;

        public ViewHolder(View row) {
            subjectTextView = (TextView) row.findViewById(R.id.tutorial_subject);
            descriptionTextView = (TextView) row.findViewById(R.id.tutorial_description);
            previewImageView = (ImageView) row.findViewById(R.id.tutorial_preview);
        }

    }
}
