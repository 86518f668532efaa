/*
 * A dialog button listener whose constructor ignores its activity and whose click handler does
 * nothing.
 */
package com.teltario.hardwarestub.firmware;

import android.content.DialogInterface;

final class ActivityCancelListener implements DialogInterface.OnClickListener {
    ActivityCancelListener(FirmwareUpdateActivity activity) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
