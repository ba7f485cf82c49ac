// Stand-in for cardslib (it.gmariotti.cardslib.library): the undo bar shown after cards are dismissed. It works on the
// undo bar view of the app's layout (R.id.list_card_undobar, an empty ViewGroup) and fills it in code with a message
// TextView and an "Undo" button (id from UndoBarUIElements.getUndoBarButtonId()). showUndoBar shows the message and keeps the
// undo token; the bar hides itself after a few seconds, or on the button, which hands the token to the UndoListener.
package it.gmariotti.cardslib.library.view.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wemail.R;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

public class UndoBarController {

    public interface UndoListener {
        void onUndo(Parcelable token);
    }

    public interface UndoBarUIElements {
        int getUndoBarId();

        int getUndoBarButtonId();

        String getMessageUndo(CardArrayAdapter adapter, String[] itemIds, int[] itemPositions);
    }

    /**
     * The app's undo bar id, the button this controller creates, and no message of its own (the adapters then use their
     * default text).
     */
    public static class DefaultUndoBarUIElements implements UndoBarUIElements {

        private static final int UNDO_BUTTON_ID = View.generateViewId();

        public DefaultUndoBarUIElements() {
        }

        @Override
        public int getUndoBarId() {
            return R.id.list_card_undobar;
        }

        @Override
        public int getUndoBarButtonId() {
            return UNDO_BUTTON_ID;
        }

        @Override
        public String getMessageUndo(CardArrayAdapter adapter, String[] itemIds, int[] itemPositions) {
            return null;
        }
    }

    private static final int MESSAGE_ID = View.generateViewId();

    private static final long HIDE_DELAY = 5000;

    private final View mBarView;

    private final TextView mMessageView;

    private final UndoListener mUndoListener;

    private final UndoBarUIElements mUndoBarUIElements;

    private Parcelable mUndoToken;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUndoBar(false);
        }
    };

    public UndoBarController(View undoBarView, UndoListener undoListener, UndoBarUIElements undoBarUIElements) {
        mBarView = undoBarView;
        mUndoListener = undoListener;
        mUndoBarUIElements = undoBarUIElements;

        // Unlike cardslib, whose controller finds the message TextView and the undo button already
        // inside the undo bar layout it is given, this stub builds them in code on the first
        // controller for a bar. It gives the message view its own generated id and fixes the
        // button label to "Undo".
        TextView messageView = (TextView) undoBarView.findViewById(MESSAGE_ID);
        if (messageView == null) {
            // First controller on this bar: build its content.
            Context context = undoBarView.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            messageView = new TextView(context);
            messageView.setId(MESSAGE_ID);
            messageView.setTextColor(Color.WHITE);
            messageView.setSingleLine(true);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            messageView.setPadding(padding, 0, padding, 0);
            row.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button button = new Button(context);
            button.setId(undoBarUIElements.getUndoBarButtonId());
            button.setText("Undo");
            button.setTextColor(Color.WHITE);
            button.setBackground(null);
            row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ((ViewGroup) undoBarView).addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mMessageView = messageView;

        undoBarView.findViewById(undoBarUIElements.getUndoBarButtonId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Parcelable token = mUndoToken;
                hideUndoBar(false);
                mUndoListener.onUndo(token);
            }
        });
        mBarView.setVisibility(View.GONE);
    }

    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
        mUndoToken = undoToken;
        mMessageView.setText(message);

        mBarView.removeCallbacks(mHideRunnable);
        mBarView.postDelayed(mHideRunnable, HIDE_DELAY);

        mBarView.animate().cancel();
        mBarView.setVisibility(View.VISIBLE);
        if (immediate) {
            mBarView.setAlpha(1f);
        } else {
            mBarView.setAlpha(0f);
            mBarView.animate().alpha(1f).setDuration(
                    mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
        }
    }

    public void hideUndoBar(boolean immediate) {
        mBarView.removeCallbacks(mHideRunnable);
        mUndoToken = null;

        mBarView.animate().cancel();
        if (immediate) {
            mBarView.setVisibility(View.GONE);
            mBarView.setAlpha(1f);
        } else {
            mBarView.animate().alpha(0f).setDuration(
                    mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mBarView.setVisibility(View.GONE);
                            mBarView.setAlpha(1f);
                        }
                    });
        }
    }

    public Parcelable getUndoToken() {
        return mUndoToken;
    }

    public UndoBarUIElements getUndoBarUIElements() {
        return mUndoBarUIElements;
    }
}
