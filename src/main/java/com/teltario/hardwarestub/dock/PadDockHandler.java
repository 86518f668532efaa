/*
 * Handles the two message kinds the observer queues on mHandler. A dock-state message broadcasts
 * the current pad state and name as a sticky PADDOCK_EVENT intent once the device is provisioned,
 * and closes any warning dialog on docking. A notify message shows the pad warning only for notify
 * states 3 and 5; other values are ignored.
 */
package com.teltario.hardwarestub.dock;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Slog;

final class PadDockHandler extends Handler{
    private PadDockObserver observer;

    PadDockHandler(PadDockObserver dockObserver) {
        observer = dockObserver;
    }

    @Override
    public final void handleMessage(Message message) {
        switch(message.what) {
            default:
                return;
            case PadDockObserver.MSG_PAD_DOCK_STATE_CHANGED:
                synchronized(this) {
                    Slog.i(PadDockObserver.TAG, "P01 state changed: " + this.observer.padState + " name: " + this.observer.padName);
                    // Before provisioning the broadcast is deferred by reposting the same message
                    // after 10000 ms, and it keeps retrying at that interval until the setting is
                    // non-zero.
                    if (Settings.Secure.getInt(this.observer.mContext.getContentResolver(), "device_provisioned", 0) == 0) {
                        Slog.i(PadDockObserver.TAG, "Device not provisioned, skipping p01 broadcast");
                        this.observer.mHandler.sendEmptyMessageDelayed(PadDockObserver.MSG_PAD_DOCK_STATE_CHANGED, 10000L);
                        return;
                    }
                    // Docking closes any open warning dialog.
                    if (this.observer.padState == PadDockObserver.PAD_EC_STATE_DOCKED) {
                        this.observer.dismissWarningDialog();
                    }
                    Intent intent = new Intent("android.intent.action.PADDOCK_EVENT");
                    // A broadcast still undelivered is replaced by this one, so receivers get the
                    // latest state rather than a backlog.
                    intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                    intent.putExtra("android.intent.extra.PADDOCK_STATE", this.observer.padState);
                    intent.putExtra("android.intent.extra.PADDOCK_NAME", this.observer.padName);
                    this.observer.mContext.removeStickyBroadcast(new Intent("com.teltario.paddock.action.VERSION"));
                    // Being sticky, the last dock state is delivered to receivers that register
                    // later as well.
                    this.observer.mContext.sendStickyBroadcast(intent);
                    return;
                }
            case PadDockObserver.MSG_PAD_NOTIFY_UPDATE:
                if (this.observer.padNotifyState == 3 || this.observer.padNotifyState == 5) {
                    this.observer.showPadWarning(this.observer.padNotifyState);
                }
                return;
        }
    }
}
