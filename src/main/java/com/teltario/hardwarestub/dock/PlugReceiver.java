/*
 * Handles HDMI plug broadcasts for DockManagerService, which registers it with an HDMI-only
 * filter. It also handles headset plug intents the same way AudiojackReceiver does. It posts or
 * cancels the matching ongoing notification for all users, records the plug state in the service
 * and wakes the device when the HDMI state actually changes. Unlike AudiojackReceiver, it never
 * forwards intents for speaking.
 */
package com.teltario.hardwarestub.dock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.teltario.hardwarestub.R;

final class PlugReceiver extends BroadcastReceiver {

	private DockManagerService service;

	PlugReceiver(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}
			
	public final void onReceive(Context context, Intent intent) {
	    if (service.notificationManager == null) {
	    	service.notificationManager = (NotificationManager) service.mContext.getSystemService(
	            Context.NOTIFICATION_SERVICE);
	    }

	    String action = intent.getAction();

	    if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
	    	int state = intent.getIntExtra("state", 0);
	    	// A state of 1 posts the headset notification, 0 cancels it, and any other value only
	    	// logs, though headsetState still takes that value.
	    	if (state == 1) {
	    		service.notificationManager.notifyAsUser(null, R.drawable.audio_jack_notify_icon,
	                    service.buildHeadsetNotification(), UserHandle.ALL);
	    	} else if (state == 0) {
	    		service.notificationManager.cancelAsUser(null, R.drawable.audio_jack_notify_icon,
	                    UserHandle.ALL);
	    	} else {
	    		Log.d("DockManagerService","some problem happened:");
	    	}
	    	if (service.headsetState != state) {
	            service.headsetState = state;
	        }
	    } else if ("android.intent.action.HDMI_PLUGGED".equals(action)) {
	    	boolean state = intent.getBooleanExtra("state", false);
	    	if (state) {
	    		service.notificationManager.notifyAsUser(null, R.drawable.hdmi_notify_icon,
	                    service.buildHdmiNotification(), UserHandle.ALL);
	    	} else {
	    		service.notificationManager.cancelAsUser(null, R.drawable.hdmi_notify_icon,
	                    UserHandle.ALL);
	    	}

	    	// Comparing before storing keeps repeated broadcasts with an unchanged state, such as
	    	// a sticky one matching the value onCreate already read, from waking the device.
	    	if (service.hdmiPlugged != state) {
	    		service.hdmiPlugged = state;
	    		if (service.powerManager == null) {
	    			service.powerManager = (PowerManager) service.mContext.getSystemService(
	                        Context.POWER_SERVICE);
	    		}
	            service.powerManager.wakeUp(SystemClock.uptimeMillis());
	        }
	    }
	}
}
