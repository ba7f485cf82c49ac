// Stand-in for the Parse Android SDK (com.parse.ParsePushBroadcastReceiver, the receiver for incoming pushes), written
// from its subclass (WemailParsePushBroadcastReceiver). onReceive passes each broadcast to onPushReceive, which the
// subclass overrides to read the "com.parse.Channel" and "com.parse.Data" extras; the base one does nothing.
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onPushReceive(context, intent);
    }

    protected void onPushReceive(Context context, Intent intent) {
    }
}
