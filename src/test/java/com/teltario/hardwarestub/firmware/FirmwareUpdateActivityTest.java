/*
 * Tests FirmwareUpdateActivity. Each test gets a fresh activity built through setup() and stages
 * tool files with ToolFiles. It clicks update and runs the loopers through
 * FirmwareUpdateServiceTest.runLoopers until the update finishes. It then reads the progress
 * dialog, the result AlertDialog, the update button's enabled state and the
 * persist.sys.fw.<type>.status property. Type 0 is the firmware named pad, and its tool must exist
 * under /system/bin for an update to start.
 */
package com.teltario.hardwarestub.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.hardwarestub.R;
import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only for the names of type 0's tool, progress file and result file.
     */
    private final FirmwareUpdater pad = FirmwareHelper.createFirmwareByType(0);
    private final ToolFiles tool = new ToolFiles();
    private ActivityController<FirmwareUpdateActivity> controller =
            Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();

    @After
    public void tearDown() {
        // One test destroys the activity itself, so the teardown skips a second destroy. It then
        // removes every file the test wrote through tool.
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        tool.removeAll();
    }

    private FirmwareUpdateActivity activity() {
        return controller.get();
    }

    private Button update() {
        return (Button) activity().findViewById(R.id.addntl_update);
    }

    private String path() {
        return ((TextView) activity().findViewById(R.id.addntl_path)).getText().toString();
    }

    private AlertDialog updateAndWait() {
        update().performClick();
        // Two seconds of clock leave the update time to finish and post its result dialog.
        FirmwareUpdateServiceTest.runLoopers(Duration.ofSeconds(2));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateShowsProgressThenTheSuccessDialog() throws Exception {
        Spinner firmwares = (Spinner) activity().findViewById(R.id.addntl_firmwares);
        // The spinner offers one entry per fw_update_names string.
        assertEquals(app.getResources().getStringArray(R.array.fw_update_names).length,
                firmwares.getAdapter().getCount());
        assertEquals(app.getString(R.string.default_firmware_path), path());
        // With 40 in the progress file, the progress dialog reads 40 after one main-looper pass.
        tool.write(pad.getProgressFile(), 40);

        update().performClick();
        // The button stays disabled for as long as an update runs.
        assertFalse(update().isEnabled());
        ShadowLooper.idleMainLooper();
        assertEquals(40, FirmwareUpdateActivity.mProgressDialog.getProgress());

        FirmwareUpdateServiceTest.runLoopers(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fw_update_success_message), shadowOf(dialog).getMessage().toString());
        assertTrue(update().isEnabled());
        // Success leaves the pad status property at "1".
        assertEquals("1", SystemProperties.get("persist.sys.fw.pad.status"));
    }

    @Test
    public void failedUpdateShowsTheFailureDialog() throws Exception {
        // A result of 1 in /data/<tool>.result makes the update fail, shows the failure dialog and
        // leaves the status at "0".
        tool.write("/data/" + pad.getToolName() + ".result", 1);
        AlertDialog dialog = updateAndWait();

        assertEquals(app.getString(R.string.fw_update_failed_message), shadowOf(dialog).getMessage().toString());
        assertTrue(update().isEnabled());
        assertEquals("0", SystemProperties.get("persist.sys.fw.pad.status"));
    }

    @Test
    public void anUpdateOutlivesItsScreen() throws Exception {
        update().performClick();
        // Recreating the activity mid-update still ends with the success dialog and the button
        // re-enabled on the new instance. The update therefore does not depend on the screen that
        // started it.
        controller.recreate();
        FirmwareUpdateServiceTest.runLoopers(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fw_update_success_message), shadowOf(dialog).getMessage().toString());
        assertTrue(update().isEnabled());

        update().performClick();
        // Even with the activity destroyed, the update still sets the status to "1".
        controller.pause().stop().destroy();
        FirmwareUpdateServiceTest.runLoopers(Duration.ofSeconds(2));
        assertEquals("1", SystemProperties.get("persist.sys.fw.pad.status"));
    }

    @Test
    public void secondUpdateOfAnotherTypeIsTitledWithThatType() throws Exception {
        tool.part(0, 0, 0);
        tool.part(2, 0, 0);
        updateAndWait();
        ((Spinner) activity().findViewById(R.id.addntl_firmwares)).setSelection(2);
        ShadowLooper.idleMainLooper();
        String title = app.getString(R.string.fw_update_title,
                app.getResources().getStringArray(R.array.fw_update_names)[2]);

        AlertDialog result = updateAndWait();
        // Both the progress title and the result title are formatted from fw_update_names[2]. They
        // follow the current selection, not the type of the first update.
        assertEquals(title, shadowOf(FirmwareUpdateActivity.mProgressDialog).getTitle().toString());
        assertEquals(title, shadowOf(result).getTitle().toString());
    }

    @Test
    public void missingToolIsToldAndLeavesUpdateEnabled() {
        File installed = new File("/system/bin/" + pad.getToolName());
        File away = new File(installed.getPath() + ".away");
        // The tool is renamed away, and the finally block restores it even if the click throws, so
        // later tests find it again.
        assertTrue(installed.renameTo(away));
        try {
            update().performClick();
        } finally {
            away.renameTo(installed);
        }
        // A missing tool is reported by a toast, and the button is left enabled.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No available firmware for "));
        assertTrue(update().isEnabled());
    }

    @Test
    public void browsedFolderReplacesThePathAndSurvivesRecreation() {
        activity().findViewById(R.id.addntl_browse).performClick();
        Intent browse = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals("com.teltario.filemanager.dialog.FolderSelection", browse.getComponent().getClassName());

        shadowOf(activity()).receiveResult(browse, Activity.RESULT_OK,
                new Intent().putExtra("FILE_PATH", "/sdcard/firmware"));
        update().performClick();
        controller.recreate();

        assertEquals("/sdcard/firmware", path());
        // The update started before recreation is still running, so the new instance shows the
        // button disabled.
        assertFalse(update().isEnabled());
    }
}
