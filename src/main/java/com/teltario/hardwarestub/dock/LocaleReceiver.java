/*
 * On a locale change, rebuilds the headset and HDMI notifications that are currently showing, so
 * their text is loaded again in the new language. The dock notification is not touched here.
 */
package com.teltario.hardwarestub.dock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.teltario.hardwarestub.R;
import com.teltario.servicescommon.Logger;

final class LocaleReceiver extends BroadcastReceiver {

	private DockManagerService service;

	LocaleReceiver(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}

    public final void onReceive(Context context, Intent intent) {
    	Logger.debug("DockManagerService","LocaleReceiver onReceive");
        if (service.notificationManager == null) {
        	service.notificationManager = (NotificationManager) service.mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        }

        // Cancel comes before notify, so the notification is posted anew rather than updated in
        // place. headsetState 1 is the same value that posts it in the plug receivers.
        if (service.headsetState == 1) {
        	service.notificationManager.cancelAsUser(null, R.drawable.audio_jack_notify_icon,
                    UserHandle.ALL);
        	service.notificationManager.notifyAsUser(null, R.drawable.audio_jack_notify_icon,
                    service.buildHeadsetNotification(), UserHandle.ALL);
        }

        if (service.hdmiPlugged) {
        	service.notificationManager.cancelAsUser(null, R.drawable.hdmi_notify_icon,
                    UserHandle.ALL);
        	service.notificationManager.notifyAsUser(null, R.drawable.hdmi_notify_icon,
                    service.buildHdmiNotification(), UserHandle.ALL);
        }
    }
}
