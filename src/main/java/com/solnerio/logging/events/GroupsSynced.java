/*
 * Event object carrying an array of CardGroupInfo, held by reference, not copied.
 */
package com.solnerio.logging.events;

import com.solnerio.model.cards.CardGroupInfo;

public class GroupsSynced {
    public CardGroupInfo[] groups;

    public GroupsSynced(CardGroupInfo[] groups) {
        this.groups = groups;
    }
}
