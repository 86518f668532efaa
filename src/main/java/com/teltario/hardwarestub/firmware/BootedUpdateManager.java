/*
 * Turns boot, dock and pad-dock broadcasts into commands for FirmwareUpdateService. Each known
 * action selects a CHECK_FIRMWARE or CANCEL intent and attaches a fixed array of type codes under
 * "type". Unknown actions start nothing. Nothing happens at all unless FirmwareHelper reports the
 * device owner.
 */
package com.teltario.hardwarestub.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.teltario.servicescommon.Logger;

public class BootedUpdateManager extends BroadcastReceiver {
    /**
     * Set on each receive before createServiceIntent uses it to build the intent.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String TAG = "FirmwareManager";

        // Checked before the action, so a non-owner ignores every broadcast, boot included.
        if (!FirmwareHelper.isDeviceOwner()) {
            Logger.warn(TAG, "Not invoke firmware update. Reason: "
                    + UserHandle.getCallingUserId() + " is not device owner");
            return;
        }

        mContext = context;
        int state;
        Intent service;
        String act = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(act)) {
            Logger.debug(TAG, "Booted - onBootCompleted, check for"
                    + " PAD EC and Camera ISP");
            service = createServiceIntent("com.teltario.hardwarestub.firmware.action.CHECK_FIRMWARE");
            service.putExtra("type",
                    new int[] { 0, 2, 4, 8 });
        } else if ("android.intent.action.DOCK_EVENT".equals(act)) {
            Logger.debug(TAG, "Booted - onDockEvent, check for"
                    + " Dock firmware");
            // Only dock state 10 checks firmware; any other state, including a missing extra read
            // as 0, cancels.
            if (intent.getIntExtra("android.intent.extra.DOCK_STATE", 0) == 10) {
                service = createServiceIntent("com.teltario.hardwarestub.firmware.action.CHECK_FIRMWARE");
            } else {
                Logger.debug(TAG, "Booted - Not a Mobile Dock," +
                        " cancel the dock notification");
                service = createServiceIntent("com.teltario.hardwarestub.firmware.action.CANCEL");
            }
            service.putExtra("type",
                    new int[] { 1, 9 });
        } else if ("android.intent.action.PADDOCK_EVENT".equals(act)) {
            Logger.debug(TAG, "Booted - onPadFoneStation, check PFS"
                    + " firmware");
            // A missing extra reads as 0, so only state 1, the docked value PadDockHandler
            // broadcasts, triggers a check.
            state = intent.getIntExtra("android.intent.extra.PADDOCK_STATE", 0);
            Logger.debug(TAG, "PFS state: " + state);
            if (state == 1) {
                service = createServiceIntent("com.teltario.hardwarestub.firmware.action.CHECK_FIRMWARE");
            } else {
                Log.d(TAG, "send intent FirmwareUpdateService.ACTION_CANCEL");
                service = createServiceIntent("com.teltario.hardwarestub.firmware.action.CANCEL");
                // Only the pad-dock cancel also asks the service to dismiss its dialog.
                service.putExtra("dismiss_dialog", true);
            }
            service.putExtra("type",
                    new int[] { 5, 6, 7 });
        } else {
            Logger.debug(TAG, "Unknown action: " + act);
            return; // Unknown action
        }
        context.startService(service);
    }

    /**
     * Builds an explicit intent for FirmwareUpdateService with the given action; mContext must
     * already be set by onReceive.
     */
    private Intent createServiceIntent(String act) {
        Intent service = new Intent(mContext, FirmwareUpdateService.class);
        service.setAction(act);
        return service;
    }
}
