/*
 * Checks that ConfigData reads eleven ints from a Parcel and writes them back in the same order,
 * and what its toString shows for them.
 */
package com.teltario.servicescommon.powersaving;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {

    @Test
    public void parcelRoundTripKeepsEveryFieldInPlace() {
        Parcel in = Parcel.obtain();
        for (int value = 1; value <= 11; value++) {
            in.writeInt(value);
        }
        // Rewinding to 0 makes createFromParcel start at the first int; without it, reading would
        // begin past the written data.
        in.setDataPosition(0);

        ConfigData data = (ConfigData) ConfigData.CREATOR.createFromParcel(in);
        Parcel out = Parcel.obtain();
        data.writeToParcel(out, 0);
        // Rewinding out is needed for the same reason, so that the loop below reads from the first
        // int that writeToParcel wrote.
        out.setDataPosition(0);

        for (int value = 1; value <= 11; value++) {
            assertEquals(value, out.readInt());
        }
        assertEquals("id = 0, wifiOff = true, bluetoothOff = false, gpsOff = false,"
                + " autoSyncOff = false, vibrationOff = false, brightness = 6, timeout = 7,"
                + " systemPerformance = 8, superIPS = 9, autoBrightness = 10, airplaneMode = 11",
                data.toString());
    }
}
