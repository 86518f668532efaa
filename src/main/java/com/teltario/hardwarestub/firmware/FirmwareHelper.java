/*
 * Static support for firmware updates, keyed by a type number from 0 to 9. The two factories turn
 * a type, given directly or read from an intent extra, into the matching updater.
 * checkNewerFirmware and runFirmwareUpdate run that updater's check and update commands in a shell
 * and return the exit code; debug system properties can replace the shell run with a fixed result.
 * The remaining methods read a progress file as an integer and map types to names, property keys
 * and debug switches.
 */
package com.teltario.hardwarestub.firmware;

import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;

import com.teltario.hardwarestub.firmware.types.CameraIspUpdater;
import com.teltario.hardwarestub.firmware.types.DockEcUpdater;
import com.teltario.hardwarestub.firmware.types.DockGaugeIcUpdater;
import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;
import com.teltario.hardwarestub.firmware.types.PadEcUpdater;
import com.teltario.hardwarestub.firmware.types.PadGaugeIcUpdater;
import com.teltario.hardwarestub.firmware.types.PfsCameraIspUpdater;
import com.teltario.hardwarestub.firmware.types.PfsPadEcUpdater;
import com.teltario.hardwarestub.firmware.types.PfsTouchUpdater;
import com.teltario.hardwarestub.firmware.types.ScalarUpdater;
import com.teltario.hardwarestub.firmware.types.TouchUpdater;
import com.teltario.hardwarestub.shell.ShellCommand;
import com.teltario.servicescommon.Logger;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class FirmwareHelper {

    /**
     * Names indexed by type number. The same index selects the updater in both factories, the bit
     * in errorBits and the suffix of the per-type debug and status properties. A type outside 0 to
     * 9 throws ArrayIndexOutOfBoundsException in every lookup here.
     */
    static final String[] TYPES = {
        "pad", "dock",
        "camera", "touch",
        "scalar", "pfs_touch",
        "pfs_camera", "pfs_pad_ec",
        "pad_gic", "dock_gic"
    };
    /**
     * One bit per type, bit n for type n, so type 3 maps to 0x08; PreBootUpdateManager ORs these
     * into its in-flight mask.
     */
    static final int[] errorBits = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200};

    // Creates the updater for a firmware type; null for an unknown type
    static FirmwareUpdater createFirmware(int type, String logTag) {
        FirmwareUpdater data = null;
        switch (type) {
            case 0:
                data = new PadEcUpdater(logTag);
                break;
            case 1:
                data = new DockEcUpdater(logTag);
                break;
            case 2:
                data = new CameraIspUpdater(logTag);
                break;
            case 3:
                data = new TouchUpdater(logTag);
                break;
            case 4:
                data = new ScalarUpdater(logTag);
                break;
            case 5:
                data = new PfsTouchUpdater(logTag);
                break;
            case 6:
                data = new PfsCameraIspUpdater(logTag);
                break;
            case 7:
                data = new PfsPadEcUpdater(logTag);
                break;
            case 8:
                data = new PadGaugeIcUpdater(logTag);
                break;
            case 9:
                data = new DockGaugeIcUpdater(logTag);
                break;
        }
        return data;
    }

    /**
     * Same mapping as createFirmware, but the type comes from the intent's int extra "type" and
     * each updater is built from the intent. A missing extra reads as -1 and yields null.
     */
    static FirmwareUpdater createFirmwareFromIntent(Intent intent) {
        FirmwareUpdater data = null;
        switch (intent.getIntExtra("type", -1)) {
            case 0:
                data = new PadEcUpdater(intent);
                break;
            case 1:
                data = new DockEcUpdater(intent);
                break;
            case 2:
                data = new CameraIspUpdater(intent);
                break;
            case 3:
                data = new TouchUpdater(intent);
                break;
            case 4:
                data = new ScalarUpdater(intent);
                break;
            case 5:
                data = new PfsTouchUpdater(intent);
                break;
            case 6:
                data = new PfsCameraIspUpdater(intent);
                break;
            case 7:
                data = new PfsPadEcUpdater(intent);
                break;
            case 8:
                data = new PadGaugeIcUpdater(intent);
                break;
            case 9:
                data = new DockGaugeIcUpdater(intent);
                break;
        }
        return data;
    }

    // Run command in shell.
    private static int runShellCommand(String cmd) {
        // -1000 remains the result when the command cannot be launched or the wait is interrupted,
        // so callers see a non-zero failure.
        int ret = -1000;
        ShellCommand shellCmd = null;
        try {
            shellCmd = new ShellCommand(cmd, true);
            shellCmd.complete();
            Logger.debug("FirmwareManager", "shellCmd stdOut:\n" + shellCmd.getStdout());
            ret = shellCmd.getExitCode();
        } catch (InterruptedException e) {
            Logger.error("FirmwareManager", "Interrupted executing '" + cmd + "': " + e);
            Logger.error("FirmwareManager", "Stderr: " + shellCmd.getStderr());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.error("FirmwareManager", "Problem launching '" + cmd + "': " + e);
            e.printStackTrace();
        }

        Logger.debug("FirmwareManager", "execute cmd:" + cmd + " return:" + ret);
        return ret;
    }

    // Check if there is a newer firmware binary; returns the check command's exit code
    static int checkNewerFirmware(FirmwareUpdater data) {
        // Both debug branches leave ret at 0, which callers read as newer firmware found, so no
        // check runs. An empty check command gives 1, which callers read as nothing newer.
        int ret = 0;
        String cmd = data.getCheckCommand();

        // if debug check flow is enabled, the return value will be set to 0 (success)
        if (SystemProperties.getBoolean("debug.firmware.flow", false)) {
            Logger.debug("FirmwareManager", "Flow - check newer: " + cmd);
        } else if (isDebugType(data.getType())) {
            Logger.debug("FirmwareManager", "Debug for " + TYPES[data.getType()]);
        } else if (TextUtils.isEmpty(cmd)) {
            ret = 1;
        } else {
            ret =  runShellCommand(cmd);
            // If newer firmware found
            boolean newer = ret == 0 || ret == 4;
            int type = data.getType();
            Logger.debug("FirmwareManager", "Has newer firmware for " + TYPES[type] + "? " + newer);
        }
        return ret;
    }

    static int readUpdateProgress(String progressFile) {
        int progress = 0;
        // At most 512 characters are read in one call and trimmed before parsing, so a file
        // holding "42\n" gives 42. A missing file, an empty file or non-numeric text all give 0.
        char[] buffer = new char[512];
        try {
            FileReader fReader = new FileReader(progressFile);
            int size = fReader.read(buffer, 0, 512);
            fReader.close();
            if (size > 0) {
                progress = Integer.parseInt(new String(buffer, 0, size).trim());
            }
        } catch (FileNotFoundException e) {
            Logger.warn("FirmwareManager", "getUpdateProgress file not fould");
        } catch (Exception e) {
            Logger.error("FirmwareManager", e.getMessage());
        }

        return progress;
    }

    static int runFirmwareUpdate(FirmwareUpdater data) {
        int ret = 0;
        String cmd = data.getUpdateCommand();

        // if debug check flow is enabled, the return value will be set to 0 or 1 based on sysprop
        if (SystemProperties.getBoolean("debug.firmware.flow", false)) {
            Logger.debug("FirmwareManager", "Flow - update: " + cmd);

            ret = SystemProperties.getBoolean("debug.firmware.flow.success", true) ? 0 : 1;
        } else if (TextUtils.isEmpty(cmd)) {
            Logger.debug("FirmwareManager", "Command is empty");
            ret = -1000;
        } else {
            ret =  runShellCommand(cmd);
        }

        return ret;
    }

    public static String getTypeName(int type) {
    	return TYPES[type];
    }

    static String getStatusProperty(int type) {
        // For example, type 2 gives persist.sys.fw.camera.status.
        return String.format("persist.sys.fw.%s.status", TYPES[type]);
    }

    static FirmwareUpdater createFirmwareByType(int type) {
        // The updater is built with a null log tag.
        return createFirmware(type, null);
    }

    static boolean isPreBootDebug() {
        return SystemProperties.getBoolean("debug.firmware.preboot", false);
    }

    static boolean isDebugType(int type) {
        return SystemProperties.getBoolean("debug.firmware." + TYPES[type], false);
    }

    static boolean isBootDebug() {
        return SystemProperties.getBoolean("debug.firmware.boot", false);
    }

    static boolean isOnAio() {
        return SystemProperties.getBoolean("debug.firmware.on_aio", false);
    }

    static boolean isDeviceOwner() {
        // True only when the calling user id equals the owner user id.
        return UserHandle.getCallingUserId() == UserHandle.USER_OWNER;
    }
}
