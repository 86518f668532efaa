/*
 * Copies AC power, dock battery level and dock status from each battery broadcast into the service
 * under mLock. It then redraws the dock notification, but only once the service has started.
 */
package com.teltario.hardwarestub.dock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver {

	private DockManagerService service;

	BatteryReceiver(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}
			
	@Override
	public final void onReceive(Context context, Intent intent) {
	    synchronized (service.mLock) {
	    	// Only the AC bit counts. For example, a USB-only plugged value of 2 masked with AC's
	    	// 1 gives 0, so powerPlugged is false.
	    	service.powerPlugged = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
	    			0) & BatteryManager.BATTERY_PLUGGED_AC) != 0;
	    	service.dockLevel = intent.getIntExtra("dock_level",
	    			0);
	    	service.dockStatus = intent.getIntExtra("dock_status",
	    			BatteryManager.BATTERY_STATUS_UNKNOWN);
	        if (service.serviceStarted) {
	        	service.refreshNotification();
	        }
	    }
	}
}
