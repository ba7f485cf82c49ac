// Stand-in for cardslib (it.gmariotti.cardslib.library): the view of one Card, built in code. From top to bottom: the
// header area (the CardHeader's inner layout, plus an overflow button that opens the header's popup menu when it is set
// visible), the main content FrameLayout with id R.id.card_main_content_layout holding the Card's inner layout, and the
// expand area holding the CardExpand's inner layout, shown while the card is expanded. A click on the card's
// ViewToClickToExpand view expands or collapses it (animated, with the card's expand/collapse listeners); a click on the card
// goes to its OnCardClickListener while the card is clickable.
package it.gmariotti.cardslib.library.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;

/**
 * Shows one Card as a vertical stack of header, main content and expand area, rebuilding all three
 * from the card on each setCard and animating the expand area's height between zero and its
 * measured height on expand and collapse. The click handlers it installs read the card bound at
 * click time.
 */
public class CardView extends BaseCardView {

    protected FrameLayout mInternalHeaderLayout;

    protected FrameLayout mInternalMainCardLayout;

    protected FrameLayout mInternalExpandLayout;

    private ValueAnimator mExpandAnimator;

    public CardView(Context context) {
        super(context);
        init();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This stub builds the three areas in code and ignores the AttributeSet, unlike cardslib,
     * whose CardView inflates a card layout resource that a layout attribute can replace, so a
     * custom card layout set in XML has no effect here.
     */
    private void init() {
        setOrientation(VERTICAL);
        mInternalHeaderLayout = new FrameLayout(getContext());
        addView(mInternalHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mInternalMainCardLayout = new FrameLayout(getContext());
        mInternalMainCardLayout.setId(R.id.card_main_content_layout);
        addView(mInternalMainCardLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mInternalExpandLayout = new FrameLayout(getContext());
        addView(mInternalExpandLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Binds the card: rebuilds header, main content and expand area from it.
     */
    public void setCard(Card card) {
        if (mExpandAnimator != null) {
            mExpandAnimator.cancel();
        }
        mCard = card;
        card.setCardView(this);

        mInternalHeaderLayout.removeAllViews();
        CardHeader header = card.getCardHeader();
        if (header != null) {
            header.getInnerView(getContext(), mInternalHeaderLayout);
            if (header.isButtonOverflowVisible() && header.getPopupMenu() != 0) {
                addOverflowButton(header);
            }
            mInternalHeaderLayout.setVisibility(VISIBLE);
        } else {
            mInternalHeaderLayout.setVisibility(GONE);
        }

        mInternalMainCardLayout.removeAllViews();
        card.getInnerView(getContext(), mInternalMainCardLayout);

        mInternalExpandLayout.removeAllViews();
        CardExpand expand = card.getCardExpand();
        if (expand != null) {
            expand.getInnerView(getContext(), mInternalExpandLayout);
        }
        mInternalExpandLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        mInternalExpandLayout.setVisibility(expand != null && card.isExpanded() ? VISIBLE : GONE);

        ViewToClickToExpand viewToClickToExpand = card.getViewToClickToExpand();
        if (viewToClickToExpand != null && viewToClickToExpand.getViewToClick() != null) {
            viewToClickToExpand.getViewToClick().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCard.isExpanded()) {
                        doCollapse();
                    } else {
                        doExpand();
                    }
                }
            });
        }

        if (card.getOnClickListener() != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCard.isClickable() && mCard.getOnClickListener() != null) {
                        mCard.getOnClickListener().onClick(mCard, v);
                    }
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    private void addOverflowButton(final CardHeader header) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_menu_more);
        button.setBackground(null);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.inflate(header.getPopupMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        header.getPopupMenuListener().onMenuItemClick(mCard, item);
                        return true;
                    }
                });
                popup.show();
            }
        });
        mInternalHeaderLayout.addView(button, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public View getInternalMainCardLayout() {
        return mInternalMainCardLayout;
    }

    public boolean isExpanded() {
        return mCard != null && mCard.isExpanded();
    }

    /**
     * Expands the card. The expand-start listener may collapse it again at once (Card.doCollapse), and then nothing is shown.
     */
    public void doExpand() {
        final Card card = mCard;
        card.setExpanded(true);
        if (card.getOnExpandAnimatorStartListener() != null) {
            card.getOnExpandAnimatorStartListener().onExpandStart(card);
        }
        if (!card.isExpanded() || mCard != card || card.getCardExpand() == null) {
            return;
        }
        if (mExpandAnimator != null) {
            mExpandAnimator.cancel();
        }
        int width = mInternalMainCardLayout.getWidth();
        mInternalExpandLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mInternalExpandLayout.getMeasuredHeight();
        mInternalExpandLayout.getLayoutParams().height = 0;
        mInternalExpandLayout.setVisibility(VISIBLE);
        mExpandAnimator = newHeightAnimator(0, height);
        mExpandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mInternalExpandLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                mInternalExpandLayout.requestLayout();
            }
        });
        mExpandAnimator.start();
    }

    /**
     * Collapses the card, telling the card's collapse-start listener first and its collapse-end listener when the expand area
     * is hidden.
     */
    public void doCollapse() {
        final Card card = mCard;
        card.setExpanded(false);
        if (card.getOnCollapseAnimatorStartListener() != null) {
            card.getOnCollapseAnimatorStartListener().onCollapseStart(card);
        }
        if (mExpandAnimator != null) {
            mExpandAnimator.cancel();
        }
        if (mCard != card) {
            return;
        }
        if (mInternalExpandLayout.getVisibility() != VISIBLE || mInternalExpandLayout.getHeight() == 0) {
            mInternalExpandLayout.setVisibility(GONE);
            if (card.getOnCollapseAnimatorEndListener() != null) {
                card.getOnCollapseAnimatorEndListener().onCollapseEnd(card);
            }
            return;
        }
        mExpandAnimator = newHeightAnimator(mInternalExpandLayout.getHeight(), 0);
        mExpandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCard == card) {
                    mInternalExpandLayout.setVisibility(GONE);
                    mInternalExpandLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                }
                if (card.getOnCollapseAnimatorEndListener() != null) {
                    card.getOnCollapseAnimatorEndListener().onCollapseEnd(card);
                }
            }
        });
        mExpandAnimator.start();
    }

    private ValueAnimator newHeightAnimator(int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = mInternalExpandLayout.getLayoutParams();
                lp.height = (Integer) animation.getAnimatedValue();
                mInternalExpandLayout.setLayoutParams(lp);
            }
        });
        return animator;
    }
}
