/*
 * Tests FirmwareUpdateService through start intents that carry an action and an int array extra
 * "type". CHECK asks for a check of each type, CONFIRM asks to update one part, and CANCEL
 * withdraws. Within a test, one ServiceController is reused for every start, so later intents
 * reach the same instance and its state. Tests stage tool behaviour with ToolFiles, then run every
 * looper while the main clock advances. They read notifications tagged TAG_FW_<TYPE> by icon, the
 * latest AlertDialog, toasts, sent broadcasts and persist.sys.fw.<type>.status.
 */
package com.teltario.hardwarestub.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.teltario.hardwarestub.R;
import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateServiceTest {
    static final String CHECK = "com.teltario.hardwarestub.firmware.action.CHECK_FIRMWARE";
    static final String CONFIRM = "com.teltario.hardwarestub.firmware.action.CONFIRM_UPDATE";
    static final String CANCEL = "com.teltario.hardwarestub.firmware.action.CANCEL";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ToolFiles tool = new ToolFiles();
    private NotificationManager notifications;
    private ServiceController<FirmwareUpdateService> service;

    @Before
    public void setUp() {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        tool.removeAll();
    }

    /**
     * The types go in as an int array. Some CONFIRM intents below carry a single int instead, or
     * are filled by writeToIntent.
     */
    private static Intent request(String action, int... types) {
        return new Intent(RuntimeEnvironment.getApplication(), FirmwareUpdateService.class)
                .setAction(action).putExtra("type", types);
    }

    /**
     * The first call builds and creates the service. Later calls only swap the intent, so the same
     * instance handles them in order.
     */
    private void start(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(FirmwareUpdateService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, 1);
        runLoopers(Duration.ofSeconds(1));
    }

    /** Runs the main looper and the update thread while the clock moves on. */
    static void runLoopers(Duration time) {
        // Each pass idles every looper three times and then moves the main clock one second. The
        // extra rounds let work handed between the update thread and the main looper finish within
        // a pass. Passes run for 0 through getSeconds(), so Duration.ofSeconds(3) gives four
        // passes and four seconds of clock.
        for (long second = 0; second <= time.getSeconds(); second++) {
            for (int round = 0; round < 3; round++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private Notification notification(String tag, int icon) {
        return shadowOf(notifications).getNotification(tag, icon);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        runLoopers(Duration.ofSeconds(1));
    }

    @Test
    public void bootDockAndPadEventsAskForTheirChecksAndCancels() {
        // The rows follow the five broadcasts below. Boot checks types 0, 2, 4 and 8. Docking in
        // state 10 checks 1 and 9, and undocking cancels them. Pad state 1 checks 5, 6 and 7, and
        // pad state 0 cancels them.
        int[][] expected = {
            {0, 2, 4, 8}, {1, 9}, {1, 9}, {5, 6, 7}, {5, 6, 7}};
        String[] actions = {CHECK, CHECK, CANCEL, CHECK, CANCEL};
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 10));
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 0));
        app.sendBroadcast(new Intent("android.intent.action.PADDOCK_EVENT")
                .putExtra("android.intent.extra.PADDOCK_STATE", 1));
        app.sendBroadcast(new Intent("android.intent.action.PADDOCK_EVENT")
                .putExtra("android.intent.extra.PADDOCK_STATE", 0));
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> requests = new ArrayList<>();
        // Boot also starts DockManagerService, so only this service's starts are kept.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().equals(new ComponentName(app, FirmwareUpdateService.class))) {
                requests.add(intent);
            }
        }
        assertEquals(5, requests.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(actions[i], requests.get(i).getAction());
            assertArrayEquals(expected[i], requests.get(i).getIntArrayExtra("type"));
        }
        // Only the pad-removal cancel asks for dialogs to be dismissed.
        assertFalse(requests.get(2).getBooleanExtra("dismiss_dialog", false));
        assertTrue(requests.get(4).getBooleanExtra("dismiss_dialog", false));
    }

    @Test
    public void newFirmwareNotificationSendsConfirmUpdate() throws Exception {
        tool.part(0, 0, 0);
        start(request(CHECK, 0));

        Notification posted = notification("TAG_FW_PAD", R.drawable.stat_sys_update);
        assertEquals(app.getString(R.string.msg_new_update_av),
                posted.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent carries a single int type and the path of the tool to run.
        Intent confirm = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CONFIRM, confirm.getAction());
        assertEquals(0, confirm.getIntExtra("type", -1));
        assertEquals("/system/bin/pad_fw_update", confirm.getStringExtra("executable"));
    }

    @Test
    public void checkExitFourUpdatesAtOnceThenChecksTheRest() throws Exception {
        tool.part(2, 4, 0);
        tool.part(0, 0, 0);
        // This is the property that the VERSION_CHANGE broadcast reports for type 2, the camera.
        SystemProperties.set("sys.fw.camera.version", "1.2");
        start(request(CHECK, 2, 0));

        // A part staged with part(2, 4, 0) is updated as soon as it is checked. FIRMWARE_UPDATING
        // is broadcast before VERSION_CHANGE.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.teltario.services.firmware.action.FIRMWARE_UPDATING", broadcasts.get(0).getAction());
        Intent version = broadcasts.get(1);
        assertEquals("com.teltario.services.firmware.action.VERSION_CHANGE", version.getAction());
        assertEquals("1.2", version.getStringExtra("version"));
        assertEquals(app.getString(R.string.msg_update_success), notification("TAG_FW_CAMERA",
                R.drawable.stat_sys_update_ok).extras.getString(Notification.EXTRA_TEXT));
        // The download notification is removed once the success notification replaces it.
        assertNull(notification("TAG_FW_CAMERA", R.drawable.stat_sys_download));
        assertEquals("1", SystemProperties.get("persist.sys.fw.camera.status"));
        // Type 0, listed after the updated part in the same request, still gets its own check
        // notification.
        assertNotNull(notification("TAG_FW_PAD", R.drawable.stat_sys_update));
    }

    @Test
    public void successWithoutAVersionSendsNoVersionChange() throws Exception {
        tool.part(2, 4, 0);
        start(request(CHECK, 2));

        assertEquals("1", SystemProperties.get("persist.sys.fw.camera.status"));
        // With sys.fw.camera.version unset, the version reads as absent, and no VERSION_CHANGE is
        // sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(intent ->
                "com.teltario.services.firmware.action.VERSION_CHANGE".equals(intent.getAction())));
    }

    @Test
    public void confirmedUpdateShowsProgressAndOffersARetryOnFailure() throws Exception {
        FirmwareUpdater camera = tool.part(2, 0, 1);
        tool.write(camera.getProgressFile(), 40);
        Intent confirm = new Intent(app, FirmwareUpdateService.class).setAction(CONFIRM);
        // writeToIntent fills the CONFIRM intent with the part's type and tool details.
        camera.writeToIntent(confirm);
        start(confirm);
        assertEquals(app.getString(R.string.prompt_update_kernel), message(dialog()));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A single idle of each looper, with no clock move, shows the 40% progress before the
        // update ends.
        ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        assertEquals("40%", notification("TAG_FW_CAMERA", R.drawable.stat_sys_download)
                .extras.getString(Notification.EXTRA_INFO_TEXT));

        runLoopers(Duration.ofSeconds(1));
        // After a second, the failure leaves this warning dialog showing and the camera status at
        // "0".
        assertEquals(app.getString(R.string.warn_dont_remove_kernel_update), message(dialog()));
        assertTrue(dialog().isShowing());
        assertEquals("0", SystemProperties.get("persist.sys.fw.camera.status"));
    }

    @Test
    public void cancelRemovesNotificationsAndClosesTheDialogs() throws Exception {
        tool.part(5, 4, 0);
        start(request(CHECK, 5));
        // Five seconds pass before the dialog for type 5 is read.
        runLoopers(Duration.ofSeconds(5));
        AlertDialog info = dialog();
        assertEquals(app.getString(R.string.msg_upgrade_success), shadowOf(info).getTitle().toString());

        tool.part(1, 0, 0);
        start(request(CHECK, 1));
        start(new Intent(app, FirmwareUpdateService.class).setAction(CONFIRM).putExtra("type", 1));
        AlertDialog confirm = dialog();
        // The dock is gone: the check that the closed dialog sends again finds nothing.
        tool.part(1, 1, 0);
        // One CANCEL for types 1 and 5, with dismiss_dialog set, removes the dock notification and
        // closes both dialogs.
        start(request(CANCEL, 1, 5).putExtra("dismiss_dialog", true));

        assertNull(notification("TAG_FW_DOCK", R.drawable.stat_sys_update));
        assertFalse(confirm.isShowing());
        assertFalse(info.isShowing());
    }

    @Test
    public void unknownTypesAndSkippedPartsPostNothing() throws Exception {
        tool.part(0, 0, 0);
        tool.part(2, 0, 0);
        SystemProperties.set("service.fw.update.error_type", "1");
        // Of types 12, 0, 1 and 2, only the camera ends with a notification, and the CONFIRM for
        // type 12 opens no dialog.
        start(request(CHECK, 12, 0, 1, 2));
        start(new Intent(app, FirmwareUpdateService.class).setAction(CONFIRM).putExtra("type", 12));

        // A count of one shows that no other notification was posted, foreground or otherwise.
        assertEquals(1, shadowOf(notifications).size());
        assertNotNull(notification("TAG_FW_CAMERA", R.drawable.stat_sys_update));
        assertNull(dialog());
    }

    @Test
    public void padStationChecksWaitFiveSeconds() throws Exception {
        tool.part(6, 0, 0);
        // The service is built here without start(), so that only the clock this test sets passes.
        service = Robolectric.buildService(FirmwareUpdateService.class, request(CHECK, 6)).create();
        service.startCommand(0, 1);
        // runLoopers(3) moves the clock four seconds and runLoopers(2) three more, which brackets
        // the point where the check is posted.
        runLoopers(Duration.ofSeconds(3));
        assertNull(notification("TAG_FW_PFS_CAMERA", R.drawable.stat_sys_update));
        runLoopers(Duration.ofSeconds(2));
        assertNotNull(notification("TAG_FW_PFS_CAMERA", R.drawable.stat_sys_update));
    }

    @Test
    public void scalarIsRefusedOnTheAioDockOrOnAcPower() throws Exception {
        FirmwareUpdater scalar = tool.part(4, 0, 0);
        Intent confirm = new Intent(app, FirmwareUpdateService.class).setAction(CONFIRM);
        scalar.writeToIntent(confirm);
        // The dock state is sent sticky, so it stays available to later queries and not only to
        // receivers registered now. State 13 is the AIO dock.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 13));
        start(confirm);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.firmware_update_aio_cancel), ShadowToast.getTextOfLatestToast());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 0));
        // Undocked, but with plugged set to 1, the scalar update is refused for AC power instead.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
        start(confirm);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.firmware_update_ac_cancel), ShadowToast.getTextOfLatestToast());
        // Neither refusal broadcast FIRMWARE_UPDATING.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(intent ->
                "com.teltario.services.firmware.action.FIRMWARE_UPDATING".equals(intent.getAction())));
    }

    @Test
    public void gaugeIcIsRefusedWhileNotProvisioned() throws Exception {
        FirmwareUpdater gauge = tool.part(9, 0, 0);
        // This test sets the Global provisioning flag, not the Secure one that PadDockObserverTest
        // writes.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        Intent confirm = new Intent(app, FirmwareUpdateService.class).setAction(CONFIRM);
        gauge.writeToIntent(confirm);
        start(confirm);
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.firmware_update_not_provisioned),
                ShadowToast.getTextOfLatestToast());
        // The refusal sends no broadcast of any kind.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void declineChecksThatTypeAgain() throws Exception {
        FirmwareUpdater dock = tool.part(1, 0, 0);
        Intent confirm = new Intent(app, FirmwareUpdateService.class).setAction(CONFIRM);
        dock.writeToIntent(confirm);
        start(confirm);
        // Declining the update runs a new check of the dock, which reposts its notification.
        click(DialogInterface.BUTTON_NEGATIVE);

        assertNotNull(notification("TAG_FW_DOCK", R.drawable.stat_sys_update));
    }
}
