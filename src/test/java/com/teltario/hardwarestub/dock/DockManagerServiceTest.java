/*
 * Tests DockManagerService entirely through broadcasts. Each test enables system features, builds
 * and starts the service, sends dock, pad, headset, HDMI, battery, AIO or locale intents, and
 * idles the main looper so the service's receivers run. It then inspects what the shadow
 * NotificationManager holds. Notifications are looked up by a null tag and a drawable id, which is
 * therefore the id the service posts them under. Several tests cancel a posted notification by
 * hand first, so that a notification showing up again proves the later event reposted it.
 */
package com.teltario.hardwarestub.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.hardwarestub.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DockManagerServiceTest {
    /**
     * Feature names that start() turns on in the shadow PackageManager before the service is
     * created.
     */
    static final String DOCK = "asus.hardware.dock";
    static final String DOCK_BATTERY = "asus.hardware.battery.dock";
    /**
     * Package-visible because PadDockObserverTest enables the same pad feature.
     */
    static final String PAD_EC = "asus.hardware.fw.pfs_pad_ec";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Features must be set before create(), because onCreate is where the service can read them.
     * startCommand(0, 1) passes no flags and start id 1. The returned controller lets a test reach
     * the instance or destroy it.
     */
    private ServiceController<DockManagerService> start(String... features) {
        for (String feature : features) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        return Robolectric.buildService(DockManagerService.class).create().startCommand(0, 1);
    }

    /**
     * Idling after each broadcast runs its receivers and anything they post to the main looper
     * before the test asserts. The queued-pad test sends without this helper so that two
     * broadcasts wait together.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dock(int state) {
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
    }

    /**
     * In every dock mode the notification keeps the id dock_notify_icon, even when its icon field
     * is another drawable. This one lookup therefore finds whichever mode is showing.
     */
    private Notification dockNotification() {
        return shadowOf(notifications).getNotification(null, R.drawable.dock_notify_icon);
    }

    private static Intent padDock(int state) {
        return new Intent("android.intent.action.PADDOCK_EVENT")
                .putExtra("android.intent.extra.PADDOCK_STATE", state);
    }

    /**
     * The headset "state" extra is an int, while the HDMI one built below is a boolean.
     */
    private static Intent headset(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    private static Intent hdmi(boolean plugged) {
        return new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", plugged);
    }

    private Notification headsetNotification() {
        return shadowOf(notifications).getNotification(null, R.drawable.audio_jack_notify_icon);
    }

    private Notification hdmiNotification() {
        return shadowOf(notifications).getNotification(null, R.drawable.hdmi_notify_icon);
    }

    /** The dock notification's content as the status bar inflates it. */
    private View dockView() {
        // Every call inflates the RemoteViews afresh, so a read made after a new broadcast
        // reflects the latest posted content.
        return dockNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * getCurrent picks the child that a level-selected or multi-frame drawable is showing.
     * Comparing its bitmap tells which frame the notification uses.
     */
    private static Bitmap frame(Drawable drawable) {
        return ((BitmapDrawable) drawable.getCurrent()).getBitmap();
    }

    @Test
    public void dockStatesPostTheirModeAndOtherStatesCancel() {
        start(DOCK);
        // Each row holds a dock state extra, then the expected title, text and small icon. States
        // 10 to 13 each give a different content for the same notification id.
        int[][] modes = {
            {10, R.string.dock_not_title_python, R.string.dock_not_message_python, R.drawable.dock_notify_icon},
            {11, R.string.dock_not_title_pad, R.string.dock_not_message_pad, R.drawable.dock_notify_icon_portal},
            {12, R.string.padfone_action_notification_title, R.string.padfone_action_notification_message,
                R.drawable.dock_notify_icon_portal_small},
            {13, R.string.aio_headset_notification_title, R.string.aio_notification_message_state0,
                R.drawable.dock_notify_icon_portal_aio}};
        for (int[] mode : modes) {
            dock(mode[0]);
            // One dock notification beside the service's foreground one.
            assertEquals(2, shadowOf(notifications).size());
            assertEquals(mode[3], dockNotification().icon);
            assertEquals(app.getString(mode[1]), text(dockView(), R.id.title));
            assertEquals(app.getString(mode[2]), text(dockView(), R.id.text));
        }
        // Undocking, which is state 0, removes the dock notification.
        dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
        assertNull(dockNotification());

        dock(10);
        // A dock event with no state extra at all also cancels it.
        send(new Intent(Intent.ACTION_DOCK_EVENT));
        assertNull(dockNotification());
    }

    @Test
    public void theServiceRunsInTheForeground() {
        DockManagerService service = start().get();
        // A nonzero id shows that startForeground ran. Its notification is the second one counted
        // in the dock-mode test.
        assertTrue(shadowOf(service).getLastForegroundNotificationId() != 0);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pythonModeShowsTheDockBatteryFrame() {
        start(DOCK, DOCK_BATTERY);
        dock(10);
        // With level 57 and a charging status, the text is "57%" and the battery image is visible.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("dock_level", 57)
                .putExtra("dock_status", BatteryManager.BATTERY_STATUS_CHARGING));

        View view = dockView();
        assertEquals("57%", text(view, R.id.battery_percent));
        assertEquals(View.VISIBLE, view.findViewById(R.id.battery_light).getVisibility());
        // The expected drawables are set to the same level, 57, so the frame they pick matches
        // what the notification shows at that level.
        Drawable charge = app.getDrawable(R.drawable.batt_notify_charge_new);
        charge.setLevel(57);
        Drawable level = app.getDrawable(R.drawable.batt_notify_level_new);
        level.setLevel(57);
        Bitmap shown = frame(((ImageView) view.findViewById(R.id.battery_light)).getDrawable());
        assertTrue(shown.sameAs(frame(charge)));
        // This assertion makes sure the charging frame differs from the plain level frame;
        // otherwise the discharging check below would pass either way.
        assertTrue(!shown.sameAs(frame(level)));

        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("dock_level", 57)
                .putExtra("dock_status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        shown = frame(((ImageView) dockView().findViewById(R.id.battery_light)).getDrawable());
        assertTrue(shown.sameAs(frame(level)));

        // A level of 101, sent with no status extra, is shown as the text "0" with no percent
        // sign.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("dock_level", 101));
        assertEquals("0", text(dockView(), R.id.battery_percent));
    }

    @Test
    public void aioStateChangesTheAioText() {
        start(DOCK);
        dock(13);
        // In mode 13 the text starts as the state0 message, and AIO state 1 switches it to the
        // state1 message.
        send(new Intent("android.intent.action.AIO_EVENT").putExtra("android.intent.extra.AIO_STATE", 1));

        assertEquals(app.getString(R.string.aio_notification_message_state1), text(dockView(), R.id.text));
    }

    @Test
    public void padReturningToIdleRefreshesTheDockNotification() {
        start(DOCK, PAD_EC);
        dock(10);
        // The hand cancel means only a repost can bring the notification back.
        notifications.cancel(null, R.drawable.dock_notify_icon);

        // Pad state 1 leaves the notification absent, and pad state 0 posts the dock notification
        // again. Both need the PAD_EC feature.
        send(padDock(1));
        assertNull(dockNotification());
        send(padDock(0));
        assertNotNull(dockNotification());
    }

    @Test
    public void headsetPlugPostsAndUnplugCancels() {
        start();
        send(headset(1));
        assertEquals(app.getString(R.string.headset_notification_title),
                headsetNotification().extras.getString(Notification.EXTRA_TITLE));
        send(headset(0));
        assertNull(headsetNotification());
        // State 2 does not count as plugged, so nothing is posted.
        send(headset(2));
        assertNull(headsetNotification());
    }

    @Test
    public void hdmiPlugPostsAndUnplugCancels() {
        start();
        send(hdmi(true));
        assertEquals(app.getString(R.string.hdmi_notification_title),
                hdmiNotification().extras.getString(Notification.EXTRA_TITLE));
        send(hdmi(false));
        assertNull(hdmiNotification());
    }

    @Test
    public void localeChangeRebuildsOnlyTheShowingJackNotifications() {
        start();
        send(headset(1));
        // The service still counts the headset as plugged, so the locale change reposts its
        // notification. HDMI was never plugged and stays absent.
        notifications.cancel(null, R.drawable.audio_jack_notify_icon);

        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertNotNull(headsetNotification());
        assertNull(hdmiNotification());
    }

    @Test
    public void headsetPlugIsSpokenAndTheNewestIsHeldUntilTheEngineIsReady() {
        // Spoken announcements are exercised with this SKU property and with accessibility
        // enabled, both set before the service starts.
        ShadowSystemProperties.override("ro.build.asus.sku", "VZW");
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabled(true);
        start();
        send(headset(1));
        // Both events arrive before the engine reports ready, so nothing is spoken yet.
        send(headset(0));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());

        // Once onInit reports SUCCESS, only the newest held message, "disconnected", is spoken.
        // The earlier plug message was replaced, not queued.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(app.getString(R.string.voice_notification_message_disconnected)),
                shadowOf(tts).getSpokenTextList());

        send(headset(1));
        // After the engine is ready, a new event is spoken immediately.
        assertEquals(app.getString(R.string.headset_notification_text), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void onlyRealStateChangesRefreshTheDockNotification() {
        start(DOCK);
        dock(10);
        notifications.cancel(null, R.drawable.dock_notify_icon);
        // A repeat of the state already shown does not repost the cancelled notification.
        dock(10);
        assertNull(dockNotification());
        // The AIO state only shows in mode 3.
        send(new Intent("android.intent.action.AIO_EVENT").putExtra("android.intent.extra.AIO_STATE", 1));
        assertNull(dockNotification());
    }

    @Test
    public void padRefreshWaitsWhileALaterPadMessageIsQueued() {
        start(DOCK, PAD_EC);
        dock(10);
        // Pad state 1 is in force before the hand cancel.
        send(padDock(1));
        notifications.cancel(null, R.drawable.dock_notify_icon);

        // Both broadcasts are queued before the looper runs, so state 1 is still pending when
        // state 0 is handled. The assertion shows the refresh is then skipped.
        app.sendBroadcast(padDock(0));
        app.sendBroadcast(padDock(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dockNotification());
    }

    @Test
    public void destroyUnregistersOnlyWhatCreateRegistered() {
        // Other receivers may already be registered, so the counts are compared with this
        // baseline.
        int before = shadowOf(app).getRegisteredReceivers().size();
        ServiceController<DockManagerService> owner = start();
        assertTrue(shadowOf(app).getRegisteredReceivers().size() > before);
        owner.destroy();
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());

        // The uid is moved into user 10. With PER_USER_RANGE at 100000, the uid becomes 1000000 +
        // myUid.
        ShadowProcess.setUid(10 * UserHandle.PER_USER_RANGE + Process.myUid());
        // In that user, no receiver is registered even with both features on. destroy() must still
        // complete without unregistering receivers that were never registered.
        ServiceController<DockManagerService> otherUser = start(DOCK, PAD_EC);
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
        otherUser.destroy();
    }

    @Test
    public void aioModeCarriesTheSwitchToHdmiAction() {
        start(DOCK);
        dock(13);

        Notification.Action action = dockNotification().actions[0];
        assertEquals(app.getString(R.string.audio_settings_switch_to_hdmi), action.title.toString());
        // getSavedIntent shows the intent wrapped in the action's PendingIntent.
        Intent sent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals("com.teltario.transformeraio.action.SWITCH_HDMI", sent.getAction());
    }
}
