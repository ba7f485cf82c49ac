/*
 * Pairs an alias address with the Account it belongs to; as text, it shows only the alias.
 */
package com.solnerio.model;

public class AliasAddress {
    public Account account;
    public String alias;

    public AliasAddress(Account account, String alias) {
        this.account = account;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return alias;
    }
}
