/*
 * Stand-in for the satellite menu library's SatelliteMenu as customised by the project (no
 * registry serves it), written from its caller (ContactFragment, which called the open/close
 * members under obfuscated names; the calls now use the names below). A FrameLayout holding a
 * ring of item buttons around a centre given as an offset from its own middle: toggle() opens
 * the items outwards (angles from the GapDegreeProvider, setSatelliteDistance away) or draws
 * them back in, over setExpandDuration milliseconds; closeImmediately() hides them at once. A
 * clicked item's id goes to the SateliteClickedListener, and with setCloseItemsOnClick(true) the
 * menu then closes and counts as closing. The closing flag is the caller's (setMenuClosing).
 */
package android.view.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SatelliteMenu extends FrameLayout {

    private final List<View> itemViews = new ArrayList<View>();

    private int satelliteDistance;

    private int expandDuration;

    private boolean closeItemsOnClick;

    private SateliteClickedListener itemClickedListener;

    private GapDegreeProvider gapDegreeProvider;

    private boolean expanded;

    private boolean menuClosing;

    private int centerX;

    private int centerY;

    public interface SateliteClickedListener {
        void eventOccured(int id);
    }

    public SatelliteMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSatelliteDistance(int satelliteDistance) {
        this.satelliteDistance = satelliteDistance;
    }

    public void setExpandDuration(int expandDuration) {
        this.expandDuration = expandDuration;
    }

    public void setCloseItemsOnClick(boolean closeItemsOnClick) {
        this.closeItemsOnClick = closeItemsOnClick;
    }

    public void setOnItemClickedListener(SateliteClickedListener itemClickedListener) {
        this.itemClickedListener = itemClickedListener;
    }

    public void setGapDegreeProvider(GapDegreeProvider gapDegreeProvider) {
        this.gapDegreeProvider = gapDegreeProvider;
    }

    public void setMenuClosing(boolean menuClosing) {
        this.menuClosing = menuClosing;
    }

    public boolean isMenuClosing() {
        return menuClosing;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void addItems(List<SatelliteMenuItem> items) {
        for (final SatelliteMenuItem item : items) {
            ImageView itemView = new ImageView(getContext());
            itemView.setImageResource(item.getImgResourceId());
            itemView.setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickedListener != null) {
                        itemClickedListener.eventOccured(item.getId());
                    }
                    if (closeItemsOnClick && expanded) {
                        menuClosing = true;
                        toggle();
                    }
                }
            });
            addView(itemView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            itemViews.add(itemView);
        }
    }

    /** Moves the centre of the ring to this offset from the middle of the menu. */
    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void toggle() {
        expanded = !expanded;
        float[] degrees = expanded ? gapDegreeProvider.getDegrees() : null;
        for (int i = 0; i < itemViews.size(); i++) {
            final View itemView = itemViews.get(i);
            itemView.animate().cancel();
            if (expanded) {
                double angle = Math.toRadians(degrees[i]);
                itemView.setTranslationX(centerX);
                itemView.setTranslationY(centerY);
                itemView.setAlpha(0f);
                itemView.setVisibility(View.VISIBLE);
                itemView.animate().translationX(centerX + (float) (Math.cos(angle) * satelliteDistance))
                        .translationY(centerY + (float) (Math.sin(angle) * satelliteDistance)).alpha(1f)
                        .setDuration(expandDuration);
            } else {
                itemView.animate().translationX(centerX).translationY(centerY).alpha(0f).setDuration(expandDuration)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                itemView.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    public void closeImmediately() {
        expanded = false;
        for (View itemView : itemViews) {
            itemView.animate().cancel();
            itemView.setVisibility(View.GONE);
        }
    }
}
