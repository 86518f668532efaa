/*
 * A dialog button listener whose constructor discards the activity and whose click handler has no
 * effect.
 */
package com.teltario.hardwarestub.firmware;

import android.content.DialogInterface;

final class ActivityConfirmListener implements DialogInterface.OnClickListener {
    ActivityConfirmListener(FirmwareUpdateActivity activity) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
