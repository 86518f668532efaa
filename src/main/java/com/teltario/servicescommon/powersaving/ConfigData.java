/*
 * Carries eleven power-saving settings as ints across a Parcel, with ConfigDataCreator as the
 * CREATOR that rebuilds instances. Writing and reading use one fixed field order, and toString
 * renders the first five fields as on/off flags.
 */
package com.teltario.servicescommon.powersaving;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConfigData implements Parcelable{
    private int bluetoothOff;
    private int wifiOff;
    private int gpsOff = 0;
    private int autoSyncOff;
    private int vibrationOff;
    private int brightness;
    private int timeout;
    private int systemPerformance;
    private int superIps = 0;
    private int autoBrightness = 0;
    private int airplaneMode = 0;

    private ConfigData() {
    }

    /**
     * Reads in the exact order that writeToParcel writes, with wifiOff before bluetoothOff, unlike
     * the declaration order. Adding or moving a field means changing both methods at the same
     * position, or every later value shifts.
     */
    public ConfigData(Parcel parcel) {
        wifiOff = parcel.readInt();
        bluetoothOff = parcel.readInt();
        gpsOff = parcel.readInt();
        autoSyncOff = parcel.readInt();
        vibrationOff = parcel.readInt();
        brightness = parcel.readInt();
        timeout = parcel.readInt();
        systemPerformance = parcel.readInt();
        superIps = parcel.readInt();
        autoBrightness = parcel.readInt();
        airplaneMode = parcel.readInt();
    }

    public final int describeContents() {
        // 0 declares that the parcelled data holds no file descriptors.
        return 0;
    }
    
    /**
     * Parcelable requires this public static CREATOR so that the framework can unparcel
     * ConfigData.
     */
    public static final Parcelable.Creator CREATOR;

    static {
        CREATOR = new ConfigDataCreator();
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // The id is always the literal 0, not a field.
        builder.append("id = 0");
        // Only exactly 1 prints true; 0, 2 or -1 all print false.
        builder.append(", wifiOff = ").append(this.wifiOff == 1);
        builder.append(", bluetoothOff = ").append(this.bluetoothOff == 1);
        builder.append(", gpsOff = ").append(this.gpsOff == 1);
        builder.append(", autoSyncOff = ").append(this.autoSyncOff == 1);
        builder.append(", vibrationOff = ").append(this.vibrationOff == 1);
        builder.append(", brightness = ").append(this.brightness);
        builder.append(", timeout = ").append(this.timeout);
        builder.append(", systemPerformance = ").append(this.systemPerformance);
        builder.append(", superIPS = ").append(this.superIps);
        builder.append(", autoBrightness = ").append(this.autoBrightness);
        builder.append(", airplaneMode = ").append(this.airplaneMode);
        return builder.toString();
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(wifiOff);
        parcel.writeInt(bluetoothOff);
        parcel.writeInt(gpsOff);
        parcel.writeInt(autoSyncOff);
        parcel.writeInt(vibrationOff);
        parcel.writeInt(brightness);
        parcel.writeInt(timeout);
        parcel.writeInt(systemPerformance);
        parcel.writeInt(superIps);
        parcel.writeInt(autoBrightness);
        parcel.writeInt(airplaneMode);
    }

}
