/*
 * Two callbacks that show or hide the pit bar.
 */
package com.solnerio.listener;

public interface PitBarListener {
    void showPitBar();

    void hidePitBar();
}
