/*
 * Drives the firmware update run of PreBootUpdateManager under Robolectric. Each test has
 * ToolFiles write the tool's answers for one or more parts, fires the FIRMWARE_UPDATE broadcast
 * and idles the main looper. It then checks the boot messages read back from the FirmwareManager
 * log, the system properties and any started activity. The After hook deletes the files under
 * /data, since they live outside Robolectric's per-test state and would feed the next test.
 */
package com.teltario.hardwarestub.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.teltario.hardwarestub.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PreBootUpdateManagerTest {
    /**
     * bootMessages keeps only log lines with this prefix and cuts it off, leaving text that
     * compares equal to the string resources.
     */
    private static final String SHOWN = "PreBootUpdateCallback showBootMessage: ";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ToolFiles tool = new ToolFiles();

    @After
    public void removeToolFiles() {
        tool.removeAll();
    }

    private void boot() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        app.sendBroadcast(new Intent("asus.intent.action.FIRMWARE_UPDATE"));
        // Idling runs the receiver and whatever it posts to the main looper, so messages,
        // properties and started activities exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The boot messages shown, as the app logs them before handing them to the boot screen. */
    private static List<String> bootMessages() {
        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirmwareManager")) {
            if (item.msg.startsWith(SHOWN)) {
                shown.add(item.msg.substring(SHOWN.length()));
            }
        }
        return shown;
    }

    @Test
    public void forcedUpdateRunsOnceForANewerPart() throws Exception {
        tool.part(2, 0, 0);
        boot();

        List<String> shown = bootMessages();
        // Counting boot_msgs_3 rather than just finding it proves the update ran exactly once,
        // with no retry.
        assertEquals(1, shown.stream().filter(app.getString(R.string.boot_msgs_3)::equals).count());
        assertEquals(app.getString(R.string.boot_msgs_9), shown.get(shown.size() - 1));
        assertEquals("1", SystemProperties.get("persist.sys.fw.camera.status"));
        assertEquals("0", SystemProperties.get("service.fw.update.error_type"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedUpdateIsTriedThreeTimesThenReported() throws Exception {
        // The tool answers 4 to -c and 1 to -u here, which the test expects to fail on every try.
        tool.part(2, 4, 1);
        boot();

        List<String> shown = bootMessages();
        // Each try shows boot_msgs_3 once, as in the test above, so three of them means three
        // tries before boot_msgs_10 ends the run.
        assertEquals(3, shown.stream().filter(app.getString(R.string.boot_msgs_3)::equals).count());
        assertEquals(app.getString(R.string.boot_msgs_10), shown.get(shown.size() - 1));
        assertEquals("0", SystemProperties.get("persist.sys.fw.camera.status"));
        assertEquals("0", SystemProperties.get("service.fw.update.error_type"));
    }

    @Test
    public void errorBitsAndUnprovisionedGaugesAreSkipped() throws Exception {
        tool.part(2, 0, 0);
        tool.part(8, 0, 0);
        // boot() is not used here because it would mark the device provisioned; both skip
        // conditions are set together, so neither part may show a message.
        SystemProperties.set("service.fw.update.error_type", "4");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        app.sendBroadcast(new Intent("asus.intent.action.FIRMWARE_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(bootMessages().isEmpty());
        // SystemProperties.get gives an empty string for a property never set, so no status was
        // written.
        assertEquals("", SystemProperties.get("persist.sys.fw.camera.status"));
    }

    @Test
    public void scalarSuccessAsksForARebootWithoutConfirmation() throws Exception {
        tool.part(4, 0, 0);
        boot();

        Intent reboot = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.REBOOT", reboot.getAction());
        // With a default of true, the check fails if the extra is missing, so the extra must be
        // present and false.
        assertFalse(reboot.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));
        assertEquals("1", SystemProperties.get("persist.sys.fw.scalar.status"));
    }

    @Test
    public void progressTextHasAPercentageExceptForGauges() {
        // Only mContext is set, which is enough for the callback to look up strings and log them,
        // without any broadcast.
        PreBootUpdateManager manager = new PreBootUpdateManager();
        manager.mContext = app;
        PreBootUpdateCallback callback = new PreBootUpdateCallback(manager);
        callback.onProgress(2, 40);
        callback.onProgress(9, 40);

        assertEquals(List.of(app.getString(R.string.boot_msgs_3) + " 40%",
                app.getString(R.string.boot_msgs_8)), bootMessages());
    }
}
