/*
 * Builds the AlertDialogs shown around swiping cards and moving them to folders; each method
 * returns a created but unshown dialog. None of the dialogs acts on the cards itself. Each choice,
 * cancel or dismiss is reported as an event object through ChannelLogger.post under the caller's
 * log scope. Android calls the dismiss listener whenever a dialog closes, including after a choice
 * or a cancel, so every swipe dialog sends its dismiss event after the choice or cancel event.
 */
package com.solnerio.fragment.groupcard.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.undo.ActionModeInfo;
import com.solnerio.logging.events.undo.BatchSelection;
import com.solnerio.logging.events.undo.SwipeActionApplyAction;
import com.solnerio.logging.events.undo.UndoCardEvent;
import com.solnerio.logging.events.undo.UndoCardHolder;
import com.solnerio.logging.events.undo.UndoDismissEvent;
import com.solnerio.logging.events.undo.UndoTimeoutEvent;
import com.wemail.R;

import it.gmariotti.cardslib.library.view.listener.UndoCard;

/**
 * Group card dialogs util class
 */
public class GroupCardDialogUtil {

    /**
     * group creating swipe action preference dialog
     */
    public static AlertDialog createSwipeActionPreferenceDialog(
            final Context context,
            final String logScope,
            final UndoCard itemUndo,
            final ListView listViewCards,
            final int[] cardPositions,
            final int[] cardIDs,
            final String[] emailAddrs
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The first row starts checked. Each tap saves the swipe action right away, before OK is
        // pressed, so Cancel does not roll back a changed choice. Tapping index 2 also sets
        // ask-for-swipe-action to true.
        builder.setSingleChoiceItems(R.array.key_swipe_action_entries, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 2)
                            AppConfigHelper.setAskForSwipeAction(context, true);
                        AppConfigHelper.setSwipeAction(context.getApplicationContext(), which);
                        GATrackerManager.sendPrefChangeEvent(context, "swipe_action", null, Integer.parseInt(String.valueOf(which)));
                    }
                }
        );
        builder.setTitle(R.string.dialog_title_swipe_action);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user clicked ok: apply the selected swipe action
                ChannelLogger.post(logScope, new SwipeActionApplyAction(itemUndo, listViewCards, cardPositions, cardIDs, emailAddrs));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        // The Cancel button and the back key both end here and send UndoCardHolder wrapping
        // itemUndo.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ChannelLogger.post(logScope, new UndoCardHolder(itemUndo));
            }
        });
        AlertDialog dialog = builder.create();
        // Runs after OK, Cancel and back alike, so UndoTimeoutEvent follows every other event from
        // this dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ChannelLogger.post(logScope, new UndoTimeoutEvent());
            }
        });
        return dialog;
    }

    /**
     * draw swipe action dialog
     */
    public static AlertDialog createSwipeActionDialog(
            Activity activity,
            final String logScope,
            final UndoCard itemUndo,
            final ListView listViewCards,
            final int[] cardPositions,
            final int[] cardIDs,
            final String[] emailAddresses
    ) {

        // prepare dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_swipe_action);
        // The tapped index is forwarded unchanged in BatchSelection, so its meaning follows the
        // row order of R.array.swipe_action.
        builder.setItems(R.array.swipe_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                ChannelLogger.post(logScope, new BatchSelection(which, cardPositions, cardIDs, emailAddresses));

                dialog.dismiss();
            }

        });
        // The back key cancels the dialog, while item taps only dismiss it, so UndoCardEvent is
        // sent only when no item was chosen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ChannelLogger.post(logScope, new UndoCardEvent(itemUndo));
            }
        });
        // create dialog
        AlertDialog dialog = builder.create();
        // Fires after both a choice and a cancel, so listeners always get UndoDismissEvent last.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface aDialog) {
                ChannelLogger.post(logScope, new UndoDismissEvent());
            }
        });
        return dialog;
    }

    /**
     * swipe action dialog for unified inbox; non gmail accounts get a reduced item list
     */
    public static AlertDialog createUnifiedInboxSwipeActionDialog(
            final Activity activity,
            final String logScope,
            final UndoCard aUndoCardEvent,
            ListView listViewCards,
            final int[] aCardPositions,
            final int[] aCardIDs,
            final String[] aEmailAddresses,
            final boolean isGmailAccount) {
        // prepare dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_swipe_action);
        // Gmail accounts get the full list and the tapped index is sent. Other accounts get the
        // reduced list, and any tap there is reported as index 1.
        if (isGmailAccount) {
            builder.setItems(R.array.swipe_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    AppConfigHelper.setAnsweredSwipeAction(activity.getApplicationContext(), false);
                    ChannelLogger.post(logScope, new BatchSelection(which, aCardPositions, aCardIDs, aEmailAddresses));
                    dialog.dismiss();
                }
            });
        } else {
            builder.setItems(R.array.non_gmail_swipe_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // non gmail accounts always apply action 1
                    ChannelLogger.post(logScope, new BatchSelection(1, aCardPositions, aCardIDs, aEmailAddresses));
                    dialog.dismiss();
                }
            });
        }


        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                ChannelLogger.post(logScope, new UndoCardEvent(aUndoCardEvent));
            }
        });
        // create dialog
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface aDialog) {
                ChannelLogger.post(logScope, new UndoDismissEvent());
            }
        });
        return dialog;
    }

    /**
     * Move-to-folder picker: the rows come from the caller's adapter, and the tapped row index is
     * sent in ActionModeInfo together with the action mode and account. Cancel has no listener and
     * OK only closes the dialog. No cancel or dismiss listener is set, so only a row tap sends an
     * event.
     */
    public  static AlertDialog createMoveFolderDialog(Context context, final String logScope, BaseAdapter adapter
                                     , final ActionMode mode, final String account) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.move_to_folder));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ChannelLogger.post(logScope, new ActionModeInfo(mode, which, account));
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
