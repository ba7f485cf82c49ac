/*
 * Event object carrying an array of CardGroupInfo, held by reference, not copied.
 */
package com.solnerio.logging.events;

import com.solnerio.model.cards.CardGroupInfo;

public class GroupsRefreshed {
    public CardGroupInfo[] groups;

    public GroupsRefreshed(CardGroupInfo[] groups) {
        this.groups = groups;
    }
}
