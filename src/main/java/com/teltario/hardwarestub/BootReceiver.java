/*
 * Starts the dock notification service once boot completes, but only when the foreground user is
 * the owner user. Every broadcast is logged, and any other action or user does nothing.
 */
package com.teltario.hardwarestub;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.teltario.hardwarestub.dock.DockManagerService;
import com.teltario.servicescommon.Logger;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("HardwareStub", "BootReceiver onReceive action: " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                && (ActivityManager.getCurrentUser() == UserHandle.USER_OWNER)) {
            Logger.debug("HardwareStub", "Start up DockManagerService by invoking startService");
            // The service returns START_STICKY from onStartCommand, so the system may recreate it
            // after killing it.
            context.startService(new Intent(context, DockManagerService.class));
        }
    }

}
