/*
 * Event object carrying an array of CardGroupInfo, held by reference, not copied.
 */
package com.solnerio.logging.events;

import com.solnerio.model.cards.CardGroupInfo;

public class GroupsChanged {
    public CardGroupInfo[] groups;

    public GroupsChanged(CardGroupInfo[] groups) {
        this.groups = groups;
    }
}
