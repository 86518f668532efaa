/*
 * Reacts to headset-plug and HDMI-plug broadcasts for DockManagerService. For each, it shows or
 * cancels an ongoing notification for all users and records the latest plug state in the service's
 * shared fields. It wakes the device when the HDMI state actually changes. When voice prompts are
 * on and accessibility is enabled, it hands a copy of the intent to the handler as message 3 for
 * spoken feedback. System services are fetched lazily and cached on the service.
 */
package com.teltario.hardwarestub.dock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.teltario.hardwarestub.R;
import com.teltario.servicescommon.Logger;

final class AudiojackReceiver extends BroadcastReceiver {

	private DockManagerService service;

	AudiojackReceiver(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}

	public final void onReceive(Context context, Intent intent) {
	    // The manager is cached on the service, so whichever receiver runs first fills it in for
	    // the others.
	    if (service.notificationManager == null) {
	    	service.notificationManager = (NotificationManager) service.mContext.getSystemService(
	            Context.NOTIFICATION_SERVICE);
	    }

	    String action = intent.getAction();

	    if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
	    	int state = intent.getIntExtra("state", 0);
	    	// Only 1 posts and only 0 cancels. Any other value is logged and leaves the
	    	// notification as it is, yet it is still stored in headsetState below.
	    	if (state == 1) {
	    		// The icon resource id doubles as the notification id, so a repeated plug
	    		// broadcast replaces the same notification.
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

	    	if (service.hdmiPlugged != state) {
	    		service.hdmiPlugged = state;
	    		// The wake-up happens only on a real change, so repeated broadcasts with the same
	    		// state leave the screen alone.
	    		if (service.powerManager == null) {
	    			service.powerManager = (PowerManager) service.mContext.getSystemService(
	                        Context.POWER_SERVICE);
	    		}
	            service.powerManager.wakeUp(SystemClock.uptimeMillis());
	        }
	    }

	    if (service.audiojackVoiceEnabled) {
	    	boolean enabled = false;
	    	if (context != null) {
	    		if (service.mAccessibilityManager == null) {
	    			service.mAccessibilityManager = (AccessibilityManager) context.getSystemService(
	                        Context.ACCESSIBILITY_SERVICE);
	    		}
	    		Logger.debug("DockManagerService","isAccessibilityEnabled " + service.mAccessibilityManager.isEnabled());
	    		enabled =service.mAccessibilityManager.isEnabled();
	    	}
	    	if (enabled) {
	    		Message msg = service.mHandler.obtainMessage(3);
	    		// A copy is queued, so the handler never shares the broadcast's own intent object.
	    		msg.obj = new Intent(intent);
	    		service.mHandler.sendMessage(msg);
	    	}
	    }
	}
}
