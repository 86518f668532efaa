/*
 * Forwards each dock event to the service's handler as message 0, with the dock state extra in
 * arg1 (undocked by default). DockHandler then applies it and may cancel or replace the dock
 * notification.
 */
package com.teltario.hardwarestub.dock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.teltario.servicescommon.Logger;

final class DockReceiver extends BroadcastReceiver {

	private DockManagerService service;

	DockReceiver(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}

	public final void onReceive(Context context, Intent intent) {
      Logger.debug("DockManagerService", "mDockReceiver onReceive");
      Message msg = this.service.mHandler.obtainMessage(0);
      msg.arg1 = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
    		  Intent.EXTRA_DOCK_STATE_UNDOCKED);
      this.service.mHandler.sendMessage(msg);
	  }
}
