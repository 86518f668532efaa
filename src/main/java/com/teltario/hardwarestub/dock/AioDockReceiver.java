/*
 * Forwards each AIO dock broadcast to the service's handler as message 1, with the AIO state extra
 * in arg1 (0 when absent), so DockHandler applies it on the handler's looper.
 */
package com.teltario.hardwarestub.dock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.teltario.servicescommon.Logger;

final class AioDockReceiver extends BroadcastReceiver {

	private DockManagerService service;

	AioDockReceiver(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}

	public final void onReceive (Context context, Intent intent) {
	    Logger.debug("DockManagerService", "AIODockReceiver onReceive");
	    Message msg = this.service.mHandler.obtainMessage(1);
	    msg.arg1 = intent.getIntExtra("android.intent.extra.AIO_STATE", 0);
	    this.service.mHandler.sendMessage(msg);
	}
}
