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
     * what 0 shows dialog 0, 1 updates progress from arg1 and a String obj, 2 finishes, and 3
     * reports success; other values are ignored.
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            activity.showDialog(0);
            break;
        case 1:
            activity.updateProgress(msg.arg1, (String)msg.obj);
            break;
        case 2:
            activity.finish();
            break;
        case 3:
            activity.updateSuccess();
            break;
        }
    }
}
