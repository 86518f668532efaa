/*
 * Ties one dialog's lifetime to broadcasts. The constructor registers the receiver, a
 * close-system-dialogs broadcast or the package's own close action cancels the dialog, and
 * dismissal unregisters it. Button listeners set declined, and the creator sets type and dialog.
 * If declined is true at dismissal, a confirm-update request goes back to the handler for that
 * type.
 */
package com.teltario.hardwarestub.firmware;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class CloseDialogReceiver extends BroadcastReceiver
        implements DialogInterface.OnDismissListener {
    private Context mContext;
    private Handler mHandler;

    /**
     * Set by the button listeners and read only when the dialog is dismissed.
     */
    public boolean declined;
    public int type;
    public Dialog dialog;

    CloseDialogReceiver(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("com.teltario.hardwarestub.firmware.action.CLOSE_DIALOG");
        // onReceive cancels the dialog field, so that field needs to be assigned before a close
        // broadcast is delivered.
        context.registerReceiver(this, filter);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Log.d("FirmwareManager", "onDismiss, type:" + this.type);
        // Only a decline sends a new check request, with arg1 1 and the type wrapped in a
        // one-element int array.
        if (this.declined) {
            Message message = this.mHandler.obtainMessage(FirmwareUpdateService.MSG_CONFIRM_UPDATE, 1, 0,
                    new int[] { this.type });
            this.mHandler.sendMessage(message);
        }
        // This pairs with the registration in the constructor, so each receiver serves a single
        // dialog.
        this.mContext.unregisterReceiver(this);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("FirmwareManager", "CloseDialogReceiver onReceive : " + intent.getAction());
        this.dialog.cancel();
    }
}
