/*
 * Watches kernel switch uevents for the pad dock and pad notify devices and turns them into dock
 * broadcasts and warning dialogs. The constructor reads the initial state and name from sysfs,
 * starts observing both device paths and starts the thread that creates crashHandler. onUEvent
 * stores new values and, once systemReady has run, queues messages on mHandler for PadDockHandler.
 * A warning posts PadWarningStarter on crashHandler with a delayed PadWarningStopper, and
 * dismissing its dialog stops it early. padState, padNotifyState, warningDialog, vibrator and
 * padSoundPlayer are shared with those helper classes.
 */
package com.teltario.hardwarestub.dock;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.os.Vibrator;
import android.util.Log;
import android.util.Slog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.hardwarestub.R;

import java.io.FileNotFoundException;
import java.io.FileReader;

class PadDockObserver extends UEventObserver {
    static final String TAG = PadDockObserver.class.getSimpleName();
    /**
     * Gates verbose logging; true only when ro.debuggable is 1.
     */
    static final boolean DEBUG = (SystemProperties.getInt("ro.debuggable", 0) == 1);
    private static final String PAD_STATE_PATH = "/sys/class/switch/pfs_pad_ec/state";
    private static final String PAD_NAME_PATH = "/sys/class/switch/pfs_pad_ec/name";
    private static final String PAD_EC_UEVENT_MATCH = "DEVPATH=/devices/virtual/switch/pfs_pad_ec";
    private static final String PAD_NOTIFY_UEVENT_MATCH = "DEVPATH=/devices/virtual/switch/pad_notify";

    private static final int PAD_EC_STATE_UNDOCKED = 0;
    static final int PAD_EC_STATE_DOCKED = 1;

    static final int MSG_PAD_DOCK_STATE_CHANGED = 0;
    static final int MSG_PAD_NOTIFY_UPDATE = 1;
    int padState = PAD_EC_STATE_UNDOCKED;
    /**
     * Last notify value from a uevent; -1 until the first one arrives.
     */
    int padNotifyState = -1;
    /**
     * Set by systemReady; before that, uevents update the fields but queue no messages.
     */
    private boolean isSystemReady;
    final Context mContext;
    private PowerManager powerManager;
    AlertDialog warningDialog;
    /**
     * Created on crashThread by PadCrashThread, so it is null until that thread has prepared its
     * looper.
     */
    Handler crashHandler;
    /**
     * vibrator and padSoundPlayer are set by PadWarningStarter and released and nulled by
     * stopWarning.
     */
    Vibrator vibrator;
    PadNotifySound padSoundPlayer;
    private HandlerThread crashThread;
    private PadWarningStarter warningRunnable;
    PadWarningStopper dismissRunnable;
    String padName;

    final Handler mHandler = new PadDockHandler(this);
    public PadDockObserver(Context context) {
        warningRunnable = new PadWarningStarter(this);
        dismissRunnable = new PadWarningStopper(this);
        mContext = context;
        powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // Each sysfs file is read with a single read of up to 1024 chars and trimmed, e.g. "1\n"
        // parses to 1. An empty file makes read return -1, which fails in new String and lands in
        // the generic catch; a failure on the state file skips the name read, leaving padName
        // null.
        char[] buffer = new char[1024];
        try {
            FileReader file = new FileReader(PAD_STATE_PATH);
            int i = file.read(buffer, 0, 1024);
            file.close();
            this.padState = Integer.parseInt((new String(buffer, 0, i)).trim());
            file = new FileReader(PAD_NAME_PATH);
            i = file.read(buffer, 0, 1024);
            this.padName = (new String(buffer, 0, i)).trim();
            file.close();
        } catch (FileNotFoundException e) {
            Slog.w(TAG, "This kernel does not have pad station support");
        } catch (Exception e) {
            Slog.e(TAG, "", e);
        }
        startObserving(PAD_EC_UEVENT_MATCH);
        startObserving(PAD_NOTIFY_UEVENT_MATCH);
        // Warnings requested before this thread prepares its looper find crashHandler null.
        this.crashThread = new PadCrashThread(this, "PadDockObserver.mPadCrashThread");
        this.crashThread.start();
    }

    /**
     * Maps an update type to an empty message on mHandler; only the two MSG_ constants are
     * accepted.
     */
    private final void update(int type) {
        switch(type) {
        case MSG_PAD_DOCK_STATE_CHANGED:
            mHandler.sendEmptyMessage(MSG_PAD_DOCK_STATE_CHANGED);
            return;
        case MSG_PAD_NOTIFY_UPDATE:
            mHandler.sendEmptyMessage(MSG_PAD_NOTIFY_UPDATE);
            return;
        default:
            Slog.e(TAG, "update unknown");
            return;
        }
    }

    /**
     * Starts vibration, plus sound on non-user builds, on crashHandler and schedules their
     * automatic stop. It also shows a system-alert dialog with the warning text followed by the
     * direction in brackets, e.g. direction 3 appends "[3]". PadDockHandler calls it on mHandler's
     * thread.
     */
    final void showPadWarning(int direction) {
        AlertDialog dialog = null;
        Log.i(TAG, "showPadWarning: " + direction);
        if (this.crashHandler != null) {
            this.crashHandler.post(this.warningRunnable);
            String buildType = SystemProperties.get("ro.build.type", "eng");
            // The automatic stop comes after 60000 ms on non-user builds and after 21000
            // ms on user builds.
            if (!buildType.equals("user")) {
                this.crashHandler.postDelayed(this.dismissRunnable, 60000L);
            } else {
                this.crashHandler.postDelayed(this.dismissRunnable, 21000L);
            }
        } else {
            // With no crashHandler no vibration or sound starts, but the dialog is still shown.
            Log.d(TAG, "mPadCrashThreadHandler is null");
        }
        // A warning shown again replaces the open dialog. The old one goes without its dismiss
        // listener, which would end the new warning and clear warningDialog.
        if (this.warningDialog != null) {
            this.warningDialog.setOnDismissListener(null);
            this.warningDialog.dismiss();
        }
        String warning = mContext.getString(R.string.pad_warning_message);
        String body = warning + "[" + direction + "]";
        View layout = View.inflate(mContext, R.layout.pad_warning_dialog, null);
        TextView message = (TextView)layout.findViewById(R.id.text);
        message.setTextSize(50.0f);
        message.setText(body);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // With cancel turned off the dialog closes only through its OK button,
        // dismissWarningDialog or a newer warning.
        builder.setCancelable(false);
        builder.setTitle(R.string.pad_warning_title);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();
        // Any dismissal of this dialog runs DialogDismissListener, which stops vibration and sound
        // at once.
        dialog.setOnDismissListener(new DialogDismissListener(this));
        // The system-alert window type lets the dialog show from the observer's context, which is
        // not an activity.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        // The button and title views exist only after show(), and either lookup may return null.
        Button button = (Button)dialog.findViewById(android.R.id.button1);
        if (button != null) {
            button.setTextSize(30.0f);
        }
        TextView title = (TextView)dialog.findViewById(16909043);
        if (title != null) {
            title.setTextSize(30.0f);
        }
        this.warningDialog = dialog;
    }

    /**
     * Releases the sound player and cancels vibration, nulling both so a repeated call does
     * nothing. PadWarningStarter calls it first, so a new warning replaces a running one instead
     * of adding to it.
     */
    final void stopWarning() {
        if (this.padSoundPlayer != null) {
            this.padSoundPlayer.release();
            this.padSoundPlayer = null;
        }
        if (this.vibrator != null) {
            this.vibrator.cancel();
            this.vibrator = null;
        }
    }

    /**
     * Dismissing runs the dialog's DialogDismissListener, which stops the warning and nulls
     * warningDialog, so the reference is not cleared here.
     */
    final void dismissWarningDialog() {
        if (this.warningDialog != null) {
            Log.i(TAG, "closing pad warning dialog");
            this.warningDialog.dismiss();
        }
    }

    @Override
    public void onUEvent(UEventObserver.UEvent event) {
        if (DEBUG) {
            Slog.v(TAG, "PAD UEVENT: " + event.toString());
        }
        Slog.v(TAG, "PAD UEVENT: " + event.toString());
        synchronized(this) {
            String s = event.get("DEVPATH");
            // The event's DEVPATH value, e.g. /devices/virtual/switch/pfs_pad_ec, is a substring
            // of exactly one match constant, which tells the two devices apart.
            if (PAD_EC_UEVENT_MATCH.contains(s)) {
                try {
                    int val = Integer.parseInt(event.get("SWITCH_STATE"));
                    // A repeated dock value is ignored, so only changes are broadcast.
                    if (val != this.padState) {
                        this.padState = val;
                        if (this.isSystemReady) {
                            if (this.padState == PAD_EC_STATE_DOCKED) {
                                // Docking is reported to PowerManager as user activity.
                                this.powerManager.userActivity(SystemClock.uptimeMillis(), true);
                            }
                            // Drops any queued dock-state message, including the 10-second
                            // provisioning retry, only as the new one is queued, so an unchanged
                            // state leaves the queued broadcast in place.
                            this.mHandler.removeMessages(MSG_PAD_DOCK_STATE_CHANGED);
                            update(MSG_PAD_DOCK_STATE_CHANGED);
                        }
                    }
                } catch (NumberFormatException e) {
                    Slog.e(TAG, "Could not parse switch state from event " + event);
                }
            } else if (PAD_NOTIFY_UEVENT_MATCH.contains(s)) {
                try {
                    Slog.v(TAG, "PAD NOTIFY UEVENT: mPadDockNotifyState=" + this.padNotifyState + ", mSystemReady=" + this.isSystemReady);
                    int val = Integer.parseInt(event.get("SWITCH_STATE"));
                    Slog.v(TAG, "PAD NOTIFY UEVENT: newState=" + val + ", mPadDockNotifyState=" + this.padNotifyState + ", mSystemReady=" + this.isSystemReady);
                    // Unlike the dock state, every notify value is stored and queued, even when it
                    // is unchanged.
                    this.padNotifyState = val;
                    // Notify values that arrive before systemReady are stored but never shown,
                    // because systemReady queues only the dock-state message.
                    if (this.isSystemReady) {
                        update(MSG_PAD_NOTIFY_UPDATE);
                    }
                } catch (NumberFormatException e) {
                    Slog.e(TAG, "Could not parse switch state from event " + event);
                }
            }
        }
    }

    /**
     * Broadcasts the state read so far and enables queuing for later uevents. Both steps run under
     * the lock shared with onUEvent, so no uevent can queue a second message between them.
     */
    final void systemReady() {
        synchronized(this) {
            update(MSG_PAD_DOCK_STATE_CHANGED);
            this.isSystemReady = true;
        }
    }
}
