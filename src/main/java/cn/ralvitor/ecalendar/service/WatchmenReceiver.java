/*
 * Starts MyService through its start method on every broadcast this receiver gets.
 */
package cn.ralvitor.ecalendar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WatchmenReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		MyService.start(context);
	}

	
}
