/*
 * Callback with no arguments, fired on a pinch.
 */
package com.solnerio.listener;

public abstract class OnPinchListener {

    public abstract void onPinch();
}
