/*
 * Starts MailService whenever this receiver gets a broadcast, so the mail service runs again once
 * the device has booted, logging each call.
 */
package com.solnerio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnerio.service.MailService;
import com.solnerio.util.LogUtil;

public class BootupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.d("BootupReceiver", "onBoot");

		Intent i = new Intent(context, MailService.class);
		context.startService(i);
	}

}
