/*
 * Voice playback callbacks: start, stop, and ticks carrying progress and cycle.
 */
package com.solnerio.listener;

public abstract class PlayVoiceListener {

    public abstract void onTick(final int progress, final int cycle);

    /**
     * 开始
     */
    public abstract void onStart();

    /**
     * 结束
     */
    public abstract void onStop();
}
