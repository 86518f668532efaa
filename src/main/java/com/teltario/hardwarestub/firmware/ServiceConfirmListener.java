/*
 * Handles the positive button of the service's update prompt by deciding whether the update may
 * start; if so, it tells the service the type is updating and queues its updater. Its outcome also
 * steers the shared CloseDialogReceiver, because the declined flag set here decides whether
 * dismissing the dialog asks the service to check again.
 */
package com.teltario.hardwarestub.firmware;

import android.content.DialogInterface;

import com.teltario.hardwarestub.R;
import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;
import com.teltario.servicescommon.Logger;

final class ServiceConfirmListener implements DialogInterface.OnClickListener {
    private FirmwareUpdateService service;
    private int type;
    /**
     * Read only for types 8 and 9. When true, the confirm button acts as a decline.
     */
    private boolean failed;
    private CloseDialogReceiver closeReceiver;
    private FirmwareUpdater firmwareData;

    ServiceConfirmListener(FirmwareUpdateService service, int type, boolean failed,
            CloseDialogReceiver receiver, FirmwareUpdater firmwareData) {
        this.service = service;
        this.type = type;
        this.failed = failed;
        this.closeReceiver = receiver;
        this.firmwareData = firmwareData;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean doUpdate = true;

        Logger.debug("FirmwareManager", "createAlertDialog: yes");
        // Type 4 will not start while on the AIO dock or on AC power; a toast explains which.
        if (type == 4) {
            // Docking is checked before AC power, so a docked device on AC gets only the dock
            // toast.
            if (FirmwareUpdateService.isDocked(service)) {
                Logger.warn("FirmwareManager", "Scalar update cannot start when on AIO base");
                service.showToastMessage(R.string.firmware_update_aio_cancel, type);
                doUpdate = false;
            } else if (FirmwareUpdateService.isAcPlugged(service)) {
                Logger.warn("FirmwareManager", "Scalar update cannot start when AC adapter connected");
                service.showToastMessage(R.string.firmware_update_ac_cancel, type);
                doUpdate = false;
            }
        }
        if (type == 8 ||
                type == 9) {
            if (this.failed) {
                Logger.debug("FirmwareManager", "fail");
                // Marking the dialog declined makes its dismissal post a new check request for
                // this type.
                this.closeReceiver.declined = true;
                doUpdate = false;
            } else {
                Logger.debug("FirmwareManager", "not fail");
                this.closeReceiver.declined = false;

                // A refusal here leaves declined false, so dismissal posts no recheck.
                if (service.isDeviceNotProvisioned()) {
                    service.showToastMessage(R.string.firmware_update_not_provisioned, type);
                    doUpdate = false;
                }
            }
        }

        if (doUpdate) {
            // Clearing declined keeps dismissal from scheduling another check for a type that is
            // already queued.
            this.closeReceiver.declined = false;
            service.notifyFirmwareUpdating(type);
            service.enqueueTask(firmwareData);
        }
    }
}
