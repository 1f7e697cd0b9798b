/*
 * Listens for the sync service's completion broadcast and, only when its "download" extra is above
 * zero (a missing extra reads as -1), posts ItemData(1) on the default EventBus.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import cn.ralvitor.ecalendar.model.ItemData;

public class SynReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("cn.ralvitor.ecalendar.longshi_SynService_Complete".equals(intent.getAction())) {
			final int download = intent.getIntExtra("download", -1);
			if (download > 0) {
				EventBus.getDefault().post(new ItemData(1));
			}
		}
	}

}
