/*
 * Builds a GroupCardArrayMultiChoiceAdapter from a card list, an empty view and an AdapterConfig,
 * passing each flag of the config to the matching constructor argument.
 */
package com.solnerio.fragment.groupcard.util;

import android.app.Activity;
import android.view.View;

import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

/**
 * Factory class to create the group card adapter from an AdapterConfig
 */
public class GroupCardAdapterFactory {
    public static GroupCardArrayMultiChoiceAdapter newAdapter(Activity activity,
                                                              List<Card> cards, View emptyView, AdapterConfig config) {
        // The load callback does nothing, so card-loaded events are ignored.
        GroupCardArrayMultiChoiceAdapter.LoadCardListener loadCardListener = new GroupCardArrayMultiChoiceAdapter.LoadCardListener() {
            @Override
            public void onCardLoaded(int index) {
                // do nothing now
            }
        };
        // The flags are positional booleans: their order here must match the adapter's parameters,
        // because swapping two would still compile.
        GroupCardArrayMultiChoiceAdapter adapter = new GroupCardArrayMultiChoiceAdapter(activity,
                cards, emptyView, loadCardListener
                , config.enableArchive
                , config.enableDelete
                , config.enableMoveToSpam
                , config.enableMoveToInbox
                , config.enableMoveToFolder
                , config.shouldShowAnim);
        return adapter;
    }
}
