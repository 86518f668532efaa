/*
 * Keeps an ongoing dock notification in step with the dock hardware, and shows headset and HDMI
 * notifications with optional spoken audio jack prompts. onCreate registers the receivers, but
 * only for the owner user and only those whose hardware features are present; it then sets
 * serviceStarted and enters the foreground. onDestroy unregisters whatever was registered.
 * Receivers write into the package-visible fields here, mostly through mHandler, and mLock guards
 * the dock, AIO, pad and battery values. refreshNotification maps dockState to a notification
 * mode, and buildNotification renders that mode from the id tables.
 */
package com.teltario.hardwarestub.dock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.teltario.hardwarestub.R;
import com.teltario.servicescommon.Logger;

/**
 * This service manages dock notification.
 */
public class DockManagerService extends Service {
    /**
     * The title, message and icon tables are indexed by notification mode 0 to 3, which
     * refreshNotification derives from dockState. Mode 3 takes its message from
     * audiojackMessageIds instead of the 0 entry here.
     */
    private static final int[] titleIds = {
            R.string.dock_not_title_python,
            R.string.dock_not_title_pad,
            R.string.padfone_action_notification_title,
            R.string.aio_headset_notification_title
    };

    private static final int[] messageIds = {
            R.string.dock_not_message_python,
            R.string.dock_not_message_pad,
            R.string.padfone_action_notification_message,
            0
    };

    private static final int[] iconIds = {
            R.drawable.dock_notify_icon,
            R.drawable.dock_notify_icon_portal,
            R.drawable.dock_notify_icon_portal_small,
            R.drawable.dock_notify_icon_portal_aio
    };

    /**
     * These are dock state values as received in the dock event extra. Any other value, undocked
     * included, cancels the dock notification.
     */
    static final int DOCK_STATE_PYTHON = 10;
    static final int DOCK_STATE_PAD    = 11;
    static final int DOCK_STATE_MOBILE = 12;
    static final int DOCK_STATE_AIO    = 13;

    static final int PADDOCK_STATE_IDLE    = 0;

    /**
     * Guards dockState, aioState, aioRefreshPending, padState and the battery fields, which both
     * the receivers and the handler update.
     */
    final Object mLock = new Object();

    /**
     * Starts undocked, so the first dock event with any docked state counts as a change in
     * DockHandler.
     */
    int dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
    /**
     * Holds the last reported dock battery percentage. buildNotification shows values outside 0 to
     * 100 as 0.
     */
    int dockLevel = 100;
    int dockStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    boolean powerPlugged = false;

    int aioState = 0;
    /**
     * Set when an AIO change leaves its refresh to a queued dock message, so that message refreshes
     * even when it repeats the current dock state.
     */
    boolean aioRefreshPending = false;

    int padState = PADDOCK_STATE_IDLE;

    Context mContext;
    private boolean batteryDockFeature = false;

    private static Object sFake = new Object();

    private static boolean sInitialized = false;
    private PadDockObserver padDockObserver;

    private Object extraLock = new Object();

    NotificationManager notificationManager;
    PowerManager powerManager;

    /**
     * Set to 1 when the headset notification is shown and 0 when it is hidden. It is seeded from
     * the sticky broadcast in onCreate and then updated by each plug broadcast.
     */
    int headsetState = 0;

    private boolean batteryReceiverRegistered = false;
    private boolean dockReceiverRegistered = false;
    private boolean aioReceiverRegistered = false;
    private boolean padReceiverRegistered = false;
    private boolean headsetReceiverRegistered = false;
    private boolean hdmiReceiverRegistered = false;
    private boolean localeReceiverRegistered = false;

    boolean hdmiPlugged;

    AccessibilityManager mAccessibilityManager;

    TextToSpeech tts;
    /**
     * Set by TtsInitListener when the engine starts successfully and cleared in onDestroy.
     * DockHandler speaks only while it is true.
     */
    boolean ttsReady;

    /**
     * Set once the receivers are registered and the service runs in the foreground;
     * dock notifications are only updated after that.
     */
    boolean serviceStarted = false;

    private final BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
    private final BroadcastReceiver dockReceiver = new DockReceiver(this);
    private final BroadcastReceiver aioDockReceiver = new AioDockReceiver(this);
    private final BroadcastReceiver padDockReceiver = new PadDockReceiver(this);
    private final BroadcastReceiver headsetReceiver = new AudiojackReceiver(this);
    private final BroadcastReceiver hdmiReceiver = new PlugReceiver(this);
    private final BroadcastReceiver localeReceiver = new LocaleReceiver(this);

    private final TextToSpeech.OnInitListener ttsInitListener
                = new TtsInitListener(this);

    /**
     * Created during construction, so it is bound to the looper of the thread that creates the
     * service.
     */
    final Handler mHandler = new DockHandler(this);

    /**
     * While set, pendingAudiojackIntent holds the last intent that arrived before the speech
     * engine was ready, for TtsInitListener to resend.
     */
    boolean resendPending = false;
    Intent pendingAudiojackIntent = null;
    /**
     * Set in onCreate from a build property. Only then is the speech engine created and audio jack
     * intents forwarded for speaking.
     */
    boolean audiojackVoiceEnabled;
    /**
     * Indexed by aioState, so only AIO states 0 and 1 have a message.
     */
    private static final int[] audiojackMessageIds = {
            R.string.aio_notification_message_state0,
            R.string.aio_notification_message_state1
    };

    /**
     * Renders one dock notification for a mode from 0 to 3 as custom remote views, with icon,
     * title and text taken from the tables. Mode 0 adds a battery gauge, but only on devices with
     * the battery dock feature. Mode 3 adds an action that starts a service in another package to
     * switch audio to HDMI. For example, mode 0 with level 42 and charging status shows the
     * percentage text and the charge drawable drawn at level 42.
     */
    private Notification buildNotification(int mode) {
        int title = titleIds[mode];
        int icon = iconIds[mode];
        int message;
        if (mode == 3) {
            message = audiojackMessageIds[aioState];
        } else {
            message = messageIds[mode];
        }

        Logger.debug("DockManagerService", "Display mobile dock notificaiton, level:" +
                dockLevel + " status:" + dockStatus);

        RemoteViews views = new RemoteViews(mContext.getPackageName(),
                R.layout.bat_notification_view);
        views.setImageViewResource(R.id.dock_icon, icon);
        views.setTextViewText(R.id.title, mContext.getString(title));
        views.setTextViewText(R.id.text, mContext.getString(message));
        if (mode == 0 && batteryDockFeature) {
            views.setViewVisibility(R.id.battery_light, View.VISIBLE);
            views.setViewVisibility(R.id.battery_percent, View.VISIBLE);
            // An out-of-range level, such as 150 or -1, shows 0 and the plain level drawable
            // instead of a percentage.
            if (dockLevel > 100 || dockLevel < 0) {
                views.setTextViewText(R.id.battery_percent, "0");
                views.setImageViewResource(R.id.battery_light, R.drawable.batt_level);
            } else {
                views.setTextViewText(R.id.battery_percent, mContext.getString(
                        R.string.bat_notification_mode_percentage, dockLevel));
                int iconId = (dockStatus == BatteryManager.BATTERY_STATUS_CHARGING) ?
                        R.drawable.batt_notify_charge_new : R.drawable.batt_notify_level_new;
                // An ImageView resolves the level drawable at dockLevel here, and only the
                // resulting bitmap goes into the remote views.
                ImageView image = new ImageView(mContext);
                image.setImageResource(iconId);
                image.setImageLevel(dockLevel);
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable().getCurrent()).getBitmap();
                views.setImageViewBitmap(R.id.battery_light, bitmap);
            }
        } else {
            views.setViewVisibility(R.id.battery_light, View.INVISIBLE);
            views.setViewVisibility(R.id.battery_percent, View.INVISIBLE);
        }

        Notification.Builder builder = new Notification.Builder(mContext)
                .setContent(views)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(0);

        if (mode == 3) {
            Intent switchIntent = new Intent("com.teltario.transformeraio.action.SWITCH_HDMI");
            switchIntent.setClassName("com.teltario.transformeraio",
                    "com.teltario.transformeraio.AioDockService");
            // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes it on
            // each rebuild.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,
                    switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentTitle(mContext.getString(title));
            builder.setContentText(mContext.getString(message));
            builder.addAction(R.drawable.media_button, mContext.getString(
                    R.string.audio_settings_switch_to_hdmi), pendingIntent);
        }

        return builder.build();
    }

    /**
     * Maps dockState to a mode (10 to 0, 11 to 1, 12 to 2 and 13 to 3) and posts it for all users.
     * The receivers and handler here call it only after checking serviceStarted.
     */
    final void refreshNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager != null) {
            // Every dock mode posts under the same notification id, so switching docks replaces
            // the notification and any other state removes it.
            switch (dockState) {
                case DOCK_STATE_PYTHON:
                    notificationManager.notifyAsUser(null, R.drawable.dock_notify_icon,
                            buildNotification(0), UserHandle.ALL);
                    break;
                case DOCK_STATE_PAD:
                    notificationManager.notifyAsUser(null, R.drawable.dock_notify_icon,
                            buildNotification(1), UserHandle.ALL);
                    break;
                case DOCK_STATE_MOBILE:
                    notificationManager.notifyAsUser(null, R.drawable.dock_notify_icon,
                            buildNotification(2), UserHandle.ALL);
                    break;
                case DOCK_STATE_AIO:
                    notificationManager.notifyAsUser(null, R.drawable.dock_notify_icon,
                            buildNotification(3), UserHandle.ALL);
                    break;
                default:
                    notificationManager.cancelAsUser(null, R.drawable.dock_notify_icon,
                            UserHandle.ALL);
                    break;
            }
        }
    }

    /**
     * Builds the ongoing headset notification. It is rebuilt on each post, so LocaleReceiver's
     * repost picks up strings for a new locale.
     */
    final Notification buildHeadsetNotification() {
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.audio_jack_notify_icon)
                .setOngoing(true)
                .setWhen(0)
                .setContentTitle(getString(R.string.headset_notification_title))
                .setContentText(getString(R.string.headset_notification_text))
                .build();
    }

    final Notification buildHdmiNotification() {
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.hdmi_notify_icon)
                .setOngoing(true)
                .setWhen(0)
                .setContentTitle(getString(R.string.hdmi_notification_title))
                .build();
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

    /**
     * Registers the receivers in a fixed order and ends by entering the foreground. For other
     * users everything after the owner check is skipped, and serviceStarted stays false, so no
     * dock notification is ever posted.
     */
    @Override
    public void onCreate() {
      super.onCreate();
      Logger.debug("DockManagerService", "onCreate");

      mContext = getApplicationContext();

      int userId = UserHandle.myUserId();
      if (userId != UserHandle.USER_OWNER) {
          Logger.debug("DockManagerService", "No register receivers. Reason : " +
                  userId + " is not device owner.");
          return;
      }

      //register for battery changed
      mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      batteryReceiverRegistered = true;

      //only register dock receiver if we detect dock
      PackageManager pm = mContext.getPackageManager();
      // Dock and AIO receivers need the dock feature, the battery gauge needs the battery dock
      // feature, and the pad receiver and observer need the pad firmware feature.
      boolean hasDockFeature = pm.hasSystemFeature("asus.hardware.dock");
      batteryDockFeature =
              pm.hasSystemFeature("asus.hardware.battery.dock");
      boolean hasPFSPadECFirmware =
              pm.hasSystemFeature("asus.hardware.fw.pfs_pad_ec");
      Logger.debug("DockManagerService", "hasDockFeature:" + hasDockFeature);
      if (hasDockFeature) {
          mContext.registerReceiver(dockReceiver,
                  new IntentFilter(Intent.ACTION_DOCK_EVENT));
          dockReceiverRegistered = true;
          mContext.registerReceiver(aioDockReceiver,
                  new IntentFilter("android.intent.action.AIO_EVENT"));
          aioReceiverRegistered = true;
      }

      Logger.debug("DockManagerService",
              "hasPFSPadECFirmware:" + hasPFSPadECFirmware);
      if (hasPFSPadECFirmware) {
          mContext.registerReceiver(padDockReceiver,
                  new IntentFilter("android.intent.action.PADDOCK_EVENT"));
          padReceiverRegistered = true;
          padDockObserver = new PadDockObserver(mContext);
          if (padDockObserver != null) {
              padDockObserver.systemReady();
          }
      }

      // Voice prompts are on only when the SKU build property matches a fixed value. The speech
      // engine starts asynchronously and reports to ttsInitListener.
      audiojackVoiceEnabled = "VZW".equals(
              SystemProperties.get("ro.build.asus.sku", ""));
      Logger.debug("DockManagerService",
              "NeedAudiojackVoice:" + audiojackVoiceEnabled);
      if (audiojackVoiceEnabled) {
          tts = new TextToSpeech(mContext, ttsInitListener);
      }

      Intent intent;
      // registerReceiver returns the current sticky broadcast, if any, which seeds headsetState
      // before any new plug event arrives. A null result leaves the default.
      intent = mContext.registerReceiver(headsetReceiver,
              new IntentFilter(Intent.ACTION_HEADSET_PLUG));
      if (intent != null) {
          headsetState =
                  intent.getIntExtra("state", 0);
      }
      headsetReceiverRegistered = true;

      intent = mContext.registerReceiver(hdmiReceiver,
              new IntentFilter("android.intent.action.HDMI_PLUGGED"));
      if (intent != null) {
          hdmiPlugged =
                  intent.getBooleanExtra("state", false);
      }
      hdmiReceiverRegistered = true;

      mContext.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
      localeReceiverRegistered = true;

      // Dock notifications are only updated once the service is ready.
      synchronized (mLock) {
          serviceStarted = true;
          // Id 0 would take the service out of the foreground; a non-zero id needs a notification.
          startForeground(1, new Notification.Builder(mContext)
                  .setSmallIcon(R.drawable.dock_notify_icon).build());
      }
    }

    /**
     * Unregisters only the receivers whose flag is set, because unregistering one that was never
     * registered throws. Each flag is cleared, so a second pass does nothing.
     */
    @Override
    public void onDestroy() {
      super.onDestroy();

      if (batteryReceiverRegistered) {
          mContext.unregisterReceiver(batteryReceiver);
          batteryReceiverRegistered = false;
      }
      if (dockReceiverRegistered) {
          mContext.unregisterReceiver(dockReceiver);
          dockReceiverRegistered = false;
      }
      if (aioReceiverRegistered) {
          mContext.unregisterReceiver(aioDockReceiver);
          aioReceiverRegistered = false;
      }
      if (padReceiverRegistered) {
          mContext.unregisterReceiver(padDockReceiver);
          padReceiverRegistered = false;
      }
      if (headsetReceiverRegistered) {
          mContext.unregisterReceiver(headsetReceiver);
          headsetReceiverRegistered = false;
      }
      if (hdmiReceiverRegistered) {
          mContext.unregisterReceiver(hdmiReceiver);
          hdmiReceiverRegistered = false;
      }
      if (localeReceiverRegistered) {
          mContext.unregisterReceiver(localeReceiver);
          localeReceiverRegistered = false;
      }

      // Shutting the engine down also clears ttsReady, so DockHandler stops speaking.
      if (tts != null) {
          tts.shutdown();
          ttsReady = false;
      }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The start intent
     * itself is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      Logger.debug("DockManagerService", "DockManagerService, onStartCommand");
      return START_STICKY;
    }
}
