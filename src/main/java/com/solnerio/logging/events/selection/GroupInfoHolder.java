/*
 * Wraps a single CardGroupInfo reference in a public mutable field.
 */
package com.solnerio.logging.events.selection;

import com.solnerio.model.cards.CardGroupInfo;

public class GroupInfoHolder {
    public CardGroupInfo group;

    public GroupInfoHolder(CardGroupInfo group) {
        this.group = group;
    }
}
