/*
 * A dialog given this listener gets no reaction from it to any button press; construction and
 * clicks change no state anywhere.
 */
package com.teltario.hardwarestub.firmware;

import android.content.DialogInterface;

/**
 * Click listener that ignores clicks and keeps no reference to the service.
 */
final class ServiceNoticeListener implements DialogInterface.OnClickListener {
    ServiceNoticeListener(FirmwareUpdateService service) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
