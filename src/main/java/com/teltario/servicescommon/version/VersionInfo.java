/*
 * Builds a system property name from the name FirmwareHelper.getTypeName gives for a type number,
 * then reads it; SystemProperties.get returns an empty string for an unset key, which becomes
 * null.
 */
package com.teltario.servicescommon.version;

import android.os.SystemProperties;

import com.teltario.hardwarestub.firmware.FirmwareHelper;

/**
 * Firmware versions as the device reports them, one system property per firmware type.
 */
public final class VersionInfo {

    /**
     * For example, type 1 reads sys.fw.dock.version; null while the property is unset or empty.
     */
    public static String getVersion(int type) {
        String version = SystemProperties.get(
                String.format("sys.fw.%s.version", FirmwareHelper.getTypeName(type)));
        return version.isEmpty() ? null : version;
    }
}
