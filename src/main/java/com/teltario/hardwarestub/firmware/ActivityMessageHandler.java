package com.teltario.hardwarestub.firmware;

import android.os.Handler;
import android.os.Message;

// Handles UI messages for FirmwareUpdateActivity
final class ActivityMessageHandler extends Handler {
    private FirmwareUpdateActivity activity;

    ActivityMessageHandler(FirmwareUpdateActivity activity) {
        this.activity = activity;
    }

    /**
     * what 0 shows dialog 0, 1 updates progress from arg1 and a String obj, 2 shows the success
     * dialog, and 3 the failure dialog; other values are ignored.
     */
    @Override
    public final void handleMessage(Message msg) {
        // The screen now shown takes what the update reports, so a recreated one gets the result
        // and a closed one nothing.
        activity = FirmwareUpdateActivity.current;
        if (activity == null) {
            return;
        }
        switch (msg.what) {
        case 0:
            activity.removeDialog(0);
            activity.showDialog(0);
            break;
        case 1:
            FirmwareUpdateActivity.updateProgress(activity, msg.arg1, (String)msg.obj);
            break;
        case 2:
            FirmwareUpdateActivity.showSuccessDialog(activity);
            break;
        case 3:
            FirmwareUpdateActivity.showFailureDialog(activity);
            break;
        }
    }
}
