/*
 * Event object carrying an array of CardGroupInfo, stored by reference as passed.
 */
package com.solnerio.logging.events;

import com.solnerio.model.cards.CardGroupInfo;

public class GroupsUpdated {
    public CardGroupInfo[] groups;

    public GroupsUpdated(CardGroupInfo[] groups) {
        this.groups = groups;
    }
}
