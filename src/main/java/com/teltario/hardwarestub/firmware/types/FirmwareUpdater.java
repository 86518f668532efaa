/*
 * Base for the per-type updaters: each subclass supplies a type code and three fixed names. This
 * class turns the tool name into a path under /system/bin, keeps the ROM path, checks device
 * support through the system feature, and builds the check and update command lines. The Intent
 * constructor and writeToIntent use the same "rom" key, so an updater written to an Intent can be
 * rebuilt from it.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltario.hardwarestub.firmware.FirmwareHelper;
import com.teltario.servicescommon.Logger;

import java.io.File;

public abstract class FirmwareUpdater {
    private int mType = -1;
    private String updaterPath = null;
    private String romPath = null;
    
    /**
     * getToolName() is called here, before any subclass constructor body runs, so overrides must
     * return constants rather than read subclass fields; an empty name leaves updaterPath null.
     */
    FirmwareUpdater(int typeCode, Intent params) {
        mType = typeCode;
        String tool = getToolName();
        if (!TextUtils.isEmpty(tool)) {
        	updaterPath = "/system/bin/" + tool;
        }
        // getStringExtra gives null when the Intent has no "rom" extra.
        romPath = params.getStringExtra("rom");
    }

    FirmwareUpdater(int typeCode, String rom) {
        mType = typeCode;
        String tool = getToolName();
        if (!TextUtils.isEmpty(tool)) {
        	updaterPath = "/system/bin/" + tool;			
        }
        romPath = rom;
    }

    /**
     * Returns false when the feature name is empty, when the PackageManager is null, or when the
     * device does not declare the feature.
     */
    public final boolean isSupported(Context ctx) {
        boolean isSupported = false;
        String feature = getFeatureName();
        String type = FirmwareHelper.getTypeName(mType);
        if (TextUtils.isEmpty(feature)) {
            Logger.error("FirmwareManager", "Cannot get hardware feature for " + type);
            return false;
        }

        PackageManager pm = ctx.getPackageManager();
        Logger.verbose("FirmwareManager", "Check support for " + type + " with " + feature);
        if (pm != null) {
            if (pm.hasSystemFeature(feature)) {
                Logger.verbose("FirmwareManager", "Device support updating " + type);
                isSupported = true;
            } else {
                Logger.debug("FirmwareManager", "Device does not support updating " + type);
            }
        } else {
            Logger.warn("FirmwareManager", "Cannot get PackageManager");
        }
        
        return isSupported;
    }

    public final void writeToIntent(Intent intent) {
        intent.putExtra("type", this.mType);
        intent.putExtra("executable", this.updaterPath);
        intent.putExtra("rom", this.romPath);
    }

    public final int getType() {
        return mType;
    }

    public abstract String getProgressFile();

    public abstract String getToolName();

    public abstract String getFeatureName();

    public final boolean isToolReady() {
        File file = new File(updaterPath);
        if(file.exists() && file.canExecute()) {
            Logger.verbose("FirmwareManager", "Update tool " + updaterPath + " is ready.");
            return true;
        } else {
            Logger.warn("FirmwareManager", "Cannot locate " + updaterPath);
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Type: ").append(FirmwareHelper.getTypeName(mType));
        builder.append(", Updater: ").append(updaterPath);
        builder.append(", Firmware: ").append(romPath);
        return builder.toString();
    }

    public final String getRomPath() {
        return this.romPath;
    }

    /**
     * For the tool pad_fw_update this yields "/system/bin/pad_fw_update -c"; getUpdateCommand
     * differs only in its "-u" flag.
     */
    public final String getCheckCommand() {
        return String.format("%s %s", this.updaterPath, "-c");
    }

    public final String getUpdateCommand() {
        return String.format("%s %s", this.updaterPath, "-u");
    }
}
