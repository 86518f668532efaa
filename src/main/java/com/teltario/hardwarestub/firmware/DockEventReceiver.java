/*
 * Any registration of this receiver stays inert: construction and delivery of any intent change no
 * state, so no call order applies.
 */
package com.teltario.hardwarestub.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that ignores every broadcast and keeps no reference to the service.
 */
final class DockEventReceiver extends BroadcastReceiver {
    DockEventReceiver(FirmwareUpdateService service) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
