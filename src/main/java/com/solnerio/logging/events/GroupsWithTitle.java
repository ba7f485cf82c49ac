/*
 * Event object pairing an array of CardGroupInfo with a title string, both stored as passed.
 */
package com.solnerio.logging.events;

import com.solnerio.model.cards.CardGroupInfo;

public class GroupsWithTitle {
    public CardGroupInfo[] groups;
    public String title;

    public GroupsWithTitle(CardGroupInfo[] groups, String title) {
        this.groups = groups;
        this.title = title;
    }
}
