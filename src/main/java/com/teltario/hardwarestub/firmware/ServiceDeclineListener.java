/*
 * A negative-button listener that only marks the shared CloseDialogReceiver as declined, so the
 * dialog's dismissal posts a new check request.
 */
package com.teltario.hardwarestub.firmware;

import android.content.DialogInterface;

import com.teltario.servicescommon.Logger;

final class ServiceDeclineListener implements DialogInterface.OnClickListener {
    private CloseDialogReceiver closeReceiver;

    /**
     * The service argument is not kept.
     */
    ServiceDeclineListener(FirmwareUpdateService service, CloseDialogReceiver receiver) {
        this.closeReceiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Logger.debug("FirmwareManager", "createAlertDialog: no");
        this.closeReceiver.declined = true;
    }
}
