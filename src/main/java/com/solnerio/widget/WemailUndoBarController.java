/*
 * Undo bar controller that records whether the bar closed through its undo button and reports the
 * bar's life cycle to an optional listener. Showing a new bar while an earlier token is still held
 * first reports that token as replaced. Hiding reports the token read just before the bar is
 * hidden, together with the undo flag.
 */
package com.solnerio.widget;

import android.os.Parcelable;
import android.view.View;

import com.solnerio.util.DebugLogger;

import it.gmariotti.cardslib.library.view.listener.UndoBarController;

public class WemailUndoBarController extends UndoBarController {

	private boolean	undo	= false;

	private UndoBarControllerListener mUndoBarControllerListener;

	public WemailUndoBarController(final View container, final UndoListener listener, UndoBarUIElements uiElements) {
		super(container, listener, uiElements);
		final View undoBtn = container.findViewById(uiElements.getUndoBarButtonId());
		// Replaces the button's click handling so the flag is set before hiding, which makes the
		// hidden report mark this close as an undo before the undo callback runs.
		undoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				undo = true;
				// Read before hiding, so both the hidden report and the undo callback get the
				// token the bar was showing.
				Parcelable undoToken = getUndoToken();
				hideUndoBar(false);
				listener.onUndo(undoToken);
			}
		});
	}

	@Override
	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {

		// Notify the listener if a previous undo bar is being replaced
		final Parcelable previousUndoToken = getUndoToken();
		if (previousUndoToken != null) {
			DebugLogger.d("previous one still here!!!!!!!");
			if (mUndoBarControllerListener != null) {
				mUndoBarControllerListener.onUndoBarReplaced(previousUndoToken);
			}
		}

		// Reset for each new bar so an earlier undo does not mark this one.
		undo = false;
		super.showUndoBar(immediate, message, undoToken);

		if (mUndoBarControllerListener != null) {
			mUndoBarControllerListener.onUndoBarShown();
		}

	}

	@Override
	public void hideUndoBar(boolean immediate) {

		Parcelable undoToken = getUndoToken();
		super.hideUndoBar(immediate);
		if (undoToken != null) {
			if (mUndoBarControllerListener != null && undoToken != null) {
				mUndoBarControllerListener.onUndoBarHidden(undo, undoToken);
			}
		}
	}

	public void dismissUndoBar() {

		hideUndoBar(true);
	}

	public void setUndoBarControllerListener(UndoBarControllerListener undobarcontrollerlistener) {
		mUndoBarControllerListener = undobarcontrollerlistener;
	}

	public static interface UndoBarControllerListener {

		public void onUndoBarReplaced(Parcelable undoTokenBeingCleared);

		public void onUndoBarShown();

		public void onUndoBarHidden(boolean undoPressed, Parcelable undoToken);
	}
}
