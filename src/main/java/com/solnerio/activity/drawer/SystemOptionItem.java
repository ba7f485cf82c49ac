/*
 * Lets a drawer item report whether it is a system option.
 */
package com.solnerio.activity.drawer;

public interface SystemOptionItem {
    public boolean isSystemOption();
}
