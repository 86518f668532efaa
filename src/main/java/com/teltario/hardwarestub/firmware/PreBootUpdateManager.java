/*
 * A broadcast receiver that, for the owner user and one specific action, forces firmware updates
 * for each type in turn. The work runs on the thread that delivered the broadcast. Each type must
 * pass provisioning, in-flight, support, tool and version checks. An update then runs under a wake
 * lock for up to three attempts, while boot-screen messages report progress and status properties
 * record the outcome. A bitmask mirrored to a system property marks updates in flight, so a run
 * cut short skips that type next time. A worker thread only hosts the tasks posted beside each
 * blocking update command.
 */
package com.teltario.hardwarestub.firmware;

import android.app.ActivityManagerNative;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import com.teltario.hardwarestub.R;
import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;
import com.teltario.servicescommon.Logger;

public class PreBootUpdateManager extends BroadcastReceiver {
    Context mContext;
    /**
     * When true, every type that reaches the version check is updated, whatever the check returns.
     */
    private boolean debugPreBoot = false;
    private HandlerThread workerThread;
    private Looper workerLooper;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Bit n set means type n's update has started but not finished. Because the mask is mirrored
     * to service.fw.update.error_type before and after each update, a bit already set when loaded
     * means an earlier run stopped mid-update.
     */
    private int updateErrorType = 0;

    //                  pad                 dock                cam             touch
    //                  scalar              pfs touch           pfs camera      pfs pad
    //                  pad gic             dock gic
    static final int[] bootMessageIds = {R.string.boot_msgs_1a, R.string.boot_msgs_2,
        R.string.boot_msgs_3, R.string.boot_msgs_4,
        R.string.boot_msgs_5, R.string.boot_msgs_6,
        R.string.boot_msgs_6, R.string.boot_msgs_6,
        R.string.boot_msgs_7, R.string.boot_msgs_8};

    /**
     * Shows the text on the boot screen, then sleeps three seconds on the calling thread, so each
     * message holds up the procedure at least that long. A RemoteException is logged and the sleep
     * is skipped.
     */
    static void showBootMessage(String msg) {
        Logger.debug("FirmwareManager", "PreBootUpdateCallback showBootMessage: " + msg);
        try {
            ActivityManagerNative.getDefault().showBootMessage(msg, true);
            SystemClock.sleep(3000);
        } catch (RemoteException e) {
            Logger.error("FirmwareManager", "Cannot showBootMessage");
            e.printStackTrace();
        }
    }

    /**
     * A type 3 failure shows its own message and then blocks, logging every five seconds, for as
     * long as the device reports provisioned.
     */
    private void onUpdateFailed(int type) {
        Logger.debug("FirmwareManager", "onUpdateFailed");
        if (type == 3) {
            showBootMessage(mContext.getString(R.string.boot_msgs_touch_fail));
            while (isDeviceProvisioned()) {
                Logger.warn("FirmwareManager", "Some firmware is not updated, reboot to try again");
                SystemClock.sleep(5000);
            }
        } else {
            showBootMessage(mContext.getString(R.string.boot_msgs_10));
        }
        // Types 2 and 4 record status 0 here after a failure; the procedure writes 2 while an
        // attempt runs and 1 on success.
        if (type == 2 || type == 4) {
            SystemProperties.set(FirmwareHelper.getStatusProperty(type), Integer.toString(0));
        }
    }

    // Runs the forced update procedure for every firmware type
    private void runForceUpdateProcedure() {
        Logger.debug("FirmwareManager", "onReceivePreBootComplete, force update procedure");
        Logger.debug("FirmwareManager", "deviceProvisioned = " + isDeviceProvisioned());

        PreBootUpdateCallback callback = new PreBootUpdateCallback(this);

        for (int type = 0; type < FirmwareHelper.TYPES.length; type++) {
            Logger.debug("FirmwareManager", "PreBoot: Start update for " + FirmwareHelper.TYPES[type]);

            // Gauge types 8 and 9 run only once the device is provisioned.
            if ((type == 8 || type == 9) && !isDeviceProvisioned()) {
                Logger.debug("FirmwareManager", "PreBoot: device not provisioned");
                continue;
            }

            // Check which Updater will be skip the firmware update follow SystemProperties
            if(((updateErrorType >> type) & 0x01) == 1){
                Logger.warn("FirmwareManager", "PreBootUpdateManager : " + "forece skip the firmware update flow: " + FirmwareHelper.TYPES[type]);
                continue;
            }

            FirmwareUpdater data = FirmwareHelper.createFirmwareByType(type);
            if (!data.isSupported(mContext)) {
                Logger.verbose("FirmwareManager", "Device not support " + FirmwareHelper.TYPES[type] + " firmware update");
                continue;
            }

            if (!data.isToolReady()) {
                Logger.debug("FirmwareManager", "PreBoot: Firmware is not ready to check and update");
                continue;
            }

            Logger.debug("FirmwareManager", "PreBoot - FirmwareData prepared, Checking...");
            int ret = FirmwareHelper.checkNewerFirmware(data);
            // Check codes 0 and 4 mean an update is available. Any other code, including the 1
            // returned for an empty check command, skips the type unless pre-boot debug is on.
            if (ret == 0 || ret == 4 || debugPreBoot) {
                Logger.debug("FirmwareManager", "PreBoot: Update needed, prepare to run");
            } else {
                Logger.debug("FirmwareManager", "PreBoot: No need to do update for " + FirmwareHelper.TYPES[type]);
                continue;
            }

            // Prepare and run update command
            String progressFile = data.getProgressFile();
            ret = -1000;

            // Acquire wake lock
            wakeLock.acquire();

            if (type == 8 || type == 9) {
                // check battery plugged
                waitWhileBatteryPlugged();
            }

            // The bit is set and written out before the first attempt, so a run cut short during
            // the update leaves it set for the next load.
            updateErrorType |= FirmwareHelper.errorBits[type];
            SystemProperties.set("service.fw.update.error_type",  Integer.toString(updateErrorType));
            Logger.verbose("FirmwareManager", "PreBootUpdateManager : " + "start update to set mPreBootUpdateErorType : " + Integer.toBinaryString(SystemProperties.getInt("service.fw.update.error_type", 0)));

            // run firmware update command, up to 3 times if failed
            for (int count = 1; count < 4; count++) {
                Logger.debug("FirmwareManager", String.format("PreBoot: %s Update execution: %d", FirmwareHelper.TYPES[type], count));

                // Each attempt gets a new task, posted to the worker thread with a one-second
                // delay. It runs alongside the blocking update command below and is stopped as
                // soon as that command returns.
                ForceUpdateTask forceUpdateTask = new ForceUpdateTask(type, progressFile, callback);
                handler.postDelayed(forceUpdateTask, 1000);

                // Update start
                Logger.debug("FirmwareManager", "onUpdateStart");
                showBootMessage(mContext.getString(bootMessageIds[type]));
                if (type == 2 || type == 4) {
                    SystemProperties.set(FirmwareHelper.getStatusProperty(type), Integer.toString(2));
                }

                // Execute fw update command
                ret = FirmwareHelper.runFirmwareUpdate(data);
                forceUpdateTask.stop();

                if (ret == 0) {
                    break;
                }
            }
            // XOR clears the bit, because the OR above guarantees it is set at this point; the
            // mask is then written out again.
            updateErrorType ^= FirmwareHelper.errorBits[type];
            SystemProperties.set("service.fw.update.error_type",  Integer.toString(updateErrorType));
            Logger.verbose("FirmwareManager", "PreBootUpdateManager : " + "end update to set mPreBootUpdateErorType : " + Integer.toBinaryString(SystemProperties.getInt("service.fw.update.error_type", 0)));

            // Release wake lock
            wakeLock.release();

            // This debug property turns any result into a failure.
            if (SystemProperties.getBoolean("debug.firmware.preboot_fail", false))
                ret = 1;

            if (ret == 0) {
                Logger.debug("FirmwareManager", "onUpdateSuccess");
                showBootMessage(mContext.getString(R.string.boot_msgs_9));
                if (type == 2 || type == 4) {
                    SystemProperties.set(FirmwareHelper.getStatusProperty(type), Integer.toString(1));
                    // A successful type 4 update starts the reboot activity with confirmation
                    // turned off.
                    if (type == 4) {
                        Logger.warn("FirmwareManager", "Redress success!!! Reboot device to reset scalar");
                        Logger.warn("FirmwareManager", "Force reboot device");
                        // Reboot without asking for confirmation
                        Intent intent = new Intent("android.intent.action.REBOOT");
                        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            } else {
                onUpdateFailed(type);
            }
            Logger.debug("FirmwareManager", "PreBoot: ret =  " + ret);
        }
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver. While EXTRA_PLUGGED is
     * non-zero, it shows the unplug message and reads again, so the three-second sleep in
     * showBootMessage sets the polling interval. A null first status skips the wait.
     */
    private void waitWhileBatteryPlugged() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, iFilter);

        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (plugged != 0) {
                Logger.debug("FirmwareManager", "BATTERY PLUGGED");
            } else {
                Logger.debug("FirmwareManager", "Not BATTERY PLUGGED");
            }
            while (plugged != 0) {
                showBootMessage(mContext.getString(R.string.boot_msgs_11));
                batteryStatus = mContext.registerReceiver(null, iFilter);
                plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            }
        }
    }

    private boolean isDeviceProvisioned() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Users other than the owner return before any state is touched.
        if (!FirmwareHelper.isDeviceOwner()) {
            Logger.warn("FirmwareManager", "Not invoke firmware update. Reason: " + UserHandle.getCallingUserId() +  " is not device owner");
            return;
        }

        mContext = context;
        debugPreBoot = FirmwareHelper.isPreBootDebug();

        if ("asus.intent.action.FIRMWARE_UPDATE".equals(intent.getAction())) {
            Logger.verbose("FirmwareManager", "--- start PreBoot Fireware update  ---");
            // Which types get skipped is decided by the mask in the system property, not by the
            // field's earlier value.
            updateErrorType = SystemProperties.getInt("service.fw.update.error_type", 0);
            Logger.debug("FirmwareManager", "PreBootUpdateManager : " + "mPreBootUpdateErorType - " + Integer.toBinaryString(updateErrorType));

            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // ON_AFTER_RELEASE resets the screen timeout when the lock is released, so the screen
            // does not turn off right after an update.
            wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "FirmwareManager.PreBootUpdateManager.WakeLock");
            // The procedure runs synchronously on the calling thread. The looper exists only for
            // the posted tasks and is quit once the procedure returns.
            workerThread = new HandlerThread("PreBootUpdateManager");
            workerThread.start();
            workerLooper = workerThread.getLooper();
            handler = new Handler(workerLooper);

            runForceUpdateProcedure();

            workerLooper.quit();
            Logger.verbose("FirmwareManager", "--- end PreBoot Fireware update  ---");
        }
    }
}
