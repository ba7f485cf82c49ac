/*
 * Loading states, from loading and more available to no network.
 */
package com.solnerio.fragment.groupcard.ui;

public enum LoadingStatus {
    LOADING, HAS_MORE, NO_MORE, ADDING_CARD, FINISH_ADD_CARD, DISABLE, ENABLE, HAS_MORE_MANUALLY, NO_NETWORK
}
