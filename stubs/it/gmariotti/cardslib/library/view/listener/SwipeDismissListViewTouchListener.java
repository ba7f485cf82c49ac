// Stand-in for cardslib (it.gmariotti.cardslib.library): swipe-to-dismiss for the rows of a card list. Set on the list and
// on each CardView; a horizontal drag on a row whose card DismissCallbacks.canDismiss allows moves the row with the finger,
// and released past half the width (or flung) it slides out, its height shrinks, and DismissCallbacks.onDismiss gets its
// position; otherwise it slides back. The row's view is then reset for reuse by the list.
package it.gmariotti.cardslib.library.view.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.listener.dismiss.Dismissable;

/**
 * Turns horizontal drags on card rows into swipe-to-dismiss, and each dismissed row goes through
 * the same order: slide out, shrink its height, call onDismiss, then restore the view. A copy of
 * an event it has already handled gets the earlier answer instead of being handled again.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position, Card card);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;

    private final DismissCallbacks mCallbacks;

    private Dismissable mDismissable;

    private final int mSlop;

    private final int mMinFlingVelocity;

    private final int mMaxFlingVelocity;

    private final long mAnimationTime;

    private boolean mPaused;

    private View mDownView;

    private int mDownPosition;

    private float mDownX;

    private float mDownY;

    private boolean mSwiping;

    private VelocityTracker mVelocityTracker;

    // The same event can reach this listener up to three times (card view interception, card view, list): the repeats get
    // the first answer.
    private long mLastEventTime = -1;

    private int mLastAction = -1;

    private float mLastRawX;

    private float mLastRawY;

    private boolean mLastResult;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setDismissable(Dismissable dismissable) {
        mDismissable = dismissable;
    }

    /**
     * Pauses (false) or resumes (true) swiping; SwipeOnScrollListener pauses it while the list scrolls.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getEventTime() == mLastEventTime && event.getActionMasked() == mLastAction
                && event.getRawX() == mLastRawX && event.getRawY() == mLastRawY) {
            return mLastResult;
        }
        mLastEventTime = event.getEventTime();
        mLastAction = event.getActionMasked();
        mLastRawX = event.getRawX();
        mLastRawY = event.getRawY();
        mLastResult = handleTouch(view, event);
        return mLastResult;
    }

    private boolean handleTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                reset();
                if (mPaused) {
                    return false;
                }
                View child = findRow(view, event);
                if (child == null) {
                    return false;
                }
                int position = mListView.getPositionForView(child);
                if (position == AdapterView.INVALID_POSITION) {
                    return false;
                }
                Object item = mListView.getItemAtPosition(position);
                if (!(item instanceof Card) || !mCallbacks.canDismiss(position, (Card) item)) {
                    return false;
                }
                mDownView = child;
                mDownPosition = position;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null || mPaused) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list must drop its own handling (press, long press) of this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    int width = Math.max(mListView.getWidth(), 1);
                    mDownView.setTranslationX(deltaX);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mDownView == null) {
                    return false;
                }
                boolean swiping = mSwiping;
                if (mSwiping) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float deltaX = event.getRawX() - mDownX;
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    int width = mListView.getWidth();
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    if (Math.abs(deltaX) > width / 2) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY < absVelocityX && (velocityX < 0) == (deltaX < 0)) {
                        dismiss = true;
                        dismissRight = velocityX > 0;
                    }
                    if (dismiss) {
                        performDismiss(mDownView, mDownPosition, dismissRight ? width : -width);
                    } else {
                        slideBack(mDownView);
                    }
                }
                reset();
                return swiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mDownView != null && mSwiping) {
                    slideBack(mDownView);
                }
                reset();
                return false;
            }
        }
        return false;
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = AdapterView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * The list's row under the touch: the row the touched view belongs to, or for the list itself the child at the touch.
     */
    private View findRow(View view, MotionEvent event) {
        if (view != mListView) {
            View row = view;
            while (row.getParent() != mListView) {
                if (!(row.getParent() instanceof View)) {
                    return null;
                }
                row = (View) row.getParent();
            }
            return row;
        }
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                return child;
            }
        }
        return null;
    }

    private void slideBack(View view) {
        view.animate().translationX(0).alpha(1f).setDuration(mAnimationTime).setListener(null);
    }

    private void performDismiss(final View dismissView, final int dismissPosition, int toX) {
        dismissView.animate().translationX(toX).alpha(0f).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dismissView.animate().setListener(null);
                        shrinkAndDismiss(dismissView, dismissPosition);
                    }
                });
    }

    private void shrinkAndDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalLayoutHeight = lp.height;
        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each finished swipe reports only its own position here, unlike cardslib, which
                // waits for all overlapping dismiss animations to end and then passes their
                // positions together in descending order.
                mCallbacks.onDismiss(mListView, new int[]{dismissPosition});
                // The list reuses this view for other rows.
                dismissView.setAlpha(1f);
                dismissView.setTranslationX(0);
                lp.height = originalLayoutHeight;
                dismissView.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
