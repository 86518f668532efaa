/*
 * Forwards each pad dock event to the service's handler as message 2, with the pad state extra in
 * arg1 (the idle state by default), so DockHandler stores it and may refresh the notification.
 */
package com.teltario.hardwarestub.dock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.teltario.servicescommon.Logger;

final class PadDockReceiver extends BroadcastReceiver {

	private DockManagerService service;

	PadDockReceiver(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}

	public final void onReceive (Context context, Intent intent) {
	    Logger.debug("DockManagerService", "mPadDockReceiver onReceive");
	    Message msg = this.service.mHandler.obtainMessage(2);
	    msg.arg1 = intent.getIntExtra("android.intent.extra.PADDOCK_STATE",
	    		DockManagerService.PADDOCK_STATE_IDLE);
	    this.service.mHandler.sendMessage(msg);
	}
}
