package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.teltario.hardwarestub.dock.DockManagerService;
import com.teltario.hardwarestub.firmware.FirmwareUpdateService;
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

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the device's part at boot under Robolectric, and no more. It declares the hardware,
 * marks the device provisioned, delivers BOOT_COMPLETED through the manifest, creates the services
 * that the app asks for, runs their loopers and prints what the app did. The firmware tool
 * stand-in's files under /data are its input.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBoot {
    private static final String[] DOCK_FEATURES = {"asus.hardware.dock", "asus.hardware.battery.dock"};
    private static final FirmwareUpdater[] FIRMWARE_PARTS = {
        new PadEcUpdater((String) null), new DockEcUpdater((String) null),
        new CameraIspUpdater((String) null), new TouchUpdater((String) null),
        new ScalarUpdater((String) null), new PfsTouchUpdater((String) null),
        new PfsCameraIspUpdater((String) null), new PfsPadEcUpdater((String) null),
        new PadGaugeIcUpdater((String) null), new DockGaugeIcUpdater((String) null)};

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    @Test
    public void boot() {
        Application app = RuntimeEnvironment.getApplication();
        for (String feature : DOCK_FEATURES) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        for (FirmwareUpdater part : FIRMWARE_PARTS) {
            shadowOf(app.getPackageManager()).setSystemFeature(part.getFeatureName(), true);
        }
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // The device reads this moved setting from Global; Robolectric keeps Secure apart.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);

        // On a device only the system may send this protected broadcast; here the app itself sends
        // it, and the run then relies on Robolectric to deliver it to the receivers in the
        // manifest.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runLoopers();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + intent.getComponent().getShortClassName()
                    + (intent.getAction() == null ? "" : " " + intent.getAction())
                    + (intent.hasExtra("type") ? " types " + Arrays.toString(
                            intent.getIntArrayExtra("type")) : ""));
            start(intent);
            runLoopers();
        }

        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            System.out.println("notification: " + posted.getTag() + " "
                    + posted.getNotification().extras.getCharSequence("android.text"));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
        }
    }

    /** Creates the service on its first start; later starts reach the running one. */
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            service = name.equals(DockManagerService.class.getName())
                    ? Robolectric.buildService(DockManagerService.class, intent).create()
                    : Robolectric.buildService(FirmwareUpdateService.class, intent).create();
            running.put(name, service);
        }
        // Android counts start ids separately for each service, but this one counter is shared by
        // all of them, so the first start of a later service gets an id above 1.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs every looper, the main one with the clock, until the app has nothing left due. */
    private static void runLoopers() {
        // Ten rounds move the main clock ten seconds per call, so work the app posts for later
        // than that never runs here, unlike on a device whose clock keeps going.
        for (int second = 0; second < 10; second++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
