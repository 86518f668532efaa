/*
 * Runs firmware checks and updates for ten numbered firmware types (0 to 9) as a started service,
 * driven by intents with the actions CHECK_FIRMWARE, CONFIRM_UPDATE and CANCEL. A check request is
 * posted as MSG_CONFIRM_UPDATE to updateHandler, which runs on a private HandlerThread, and
 * handleCheckFirmware either shows a "new firmware" notification or queues an UpdateTask in
 * taskQueue. Only the first type that starts an update is queued; the rest wait in pendingTypes
 * until onTaskDone posts them again as a new check. Progress travels as uiHandler messages whose
 * code packs the type, re-scheduled every 3 seconds while an update runs. onTaskStarted acquires
 * the wake lock and onTaskDone releases it, so the two must come in pairs. onCreate must build
 * updateHandler and pendingTypes before any onStartCommand uses them.
 */
package com.teltario.hardwarestub.firmware;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.hardwarestub.R;
import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;
import com.teltario.servicescommon.Logger;
import com.teltario.servicescommon.version.VersionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * A stub extends from {@code Service} to handle update intent.
 *
 */
public class FirmwareUpdateService extends Service implements UpdateTaskListener {

    //Notifaciton tags
    private static final String[] updateTags = {
        "TAG_FW_PAD", "TAG_FW_DOCK", "TAG_FW_CAMERA", "TAG_FW_TOUCH",
        "TAG_FW_SCALAR", "TAG_FW_PFS_TOUCH", "TAG_FW_PFS_CAMERA",
        "TAG_FW_PFS_PAD_EC", "TAG_FW_PAD_GIC", "TAG_FW_DOCK_GIC"};

    // Per-type progress message: the type is kept in the second byte,
    // the message id in the first byte.
    static final int MSG_FW_PROGRESS = 4;

    // Local messages
    static final int MSG_CONFIRM_UPDATE = 1;
    /**
     * Local message codes all lie below 256 and none equals MSG_FW_PROGRESS, so they cannot clash
     * with per-type progress codes: type 0 gives 4, type 1 gives 260 and type 9 gives 2308.
     */
    static final int MSG_PROMPT_UPDATE = 2;
    static final int MSG_START_UPDATE = 3;
    static final int MSG_FINISHED_UPDATE = 5;
    /**
     * uiHandler drops any pending message with this code when a task is queued, when an update
     * prompt is posted and when an update fails.
     */
    static final int MSG_REMOVE_TYPE = 99;

    /**
     * Indexed by firmware type, in the same order as updateTags. Each of these four arrays has ten
     * entries, so the isKnownType bound of updateTags.length also guards lookups here.
     */
    private static final int[] newFirmwareMessages = {
        R.string.msg_new_update_av, R.string.msg_new_update_dock,
        R.string.msg_new_update_kernel, R.string.msg_new_update_touch,
        R.string.msg_new_update_scalar, R.string.msg_new_update_pfs_touch, R.string.msg_new_update_pfs_kernel, R.string.msg_new_update_pfs_embedded_controller, R.string.msg_new_update_pad_gic,R.string.msg_new_update_dock_gic};
    /**
     * Gives the notification title and the prefix of the progress dialog text for each type.
     */
    private static final int[] progressTitles = {
        R.string.title_firmware_av, R.string.title_firmware_dock,
        R.string.title_firmware_kernel, R.string.title_firmware_touch,
        R.string.title_firmware_scalar, R.string.title_firmware_pfs_touch, R.string.title_firmware_pfs_kernel, R.string.title_firmware_pfs_embedded_controller,R.string.title_firmware_pad_gic, R.string.title_firmware_dock_gic};

    /**
     * Chosen instead of confirmMessages when showConfirmDialog is asked to prompt for a repeat
     * update.
     */
    private static final int[] failureMessages = {
        R.string.warn_dont_remove_av_update, R.string.warn_dont_remove_dock_update,
        R.string.warn_dont_remove_kernel_update, R.string.warn_dont_remove_touch_update,
        R.string.warn_dont_remove_scaler_update, R.string.warn_dont_remove_pfs_touch_update, R.string.warn_dont_remove_pfs_kernel_update, R.string.warn_dont_remove_pfs_embedded_controller_update,R.string.warn_dont_remove_padgic_update,  R.string.warn_dont_remove_dockgic_update};

    /**
     * Types 5, 6 and 7 share one prompt string.
     */
    private static final int[] confirmMessages = {
        R.string.prompt_update_av, R.string.prompt_update_dock,
        R.string.prompt_update_kernel, R.string.prompt_update_touch,
        R.string.prompt_update_scalar, R.string.prompt_update_pfs_firmware, R.string.prompt_update_pfs_firmware, R.string.prompt_update_pfs_firmware, R.string.prompt_update_padgic_firmware, R.string.prompt_update_dockgic_firmware
    };

    /**
     * Fetched lazily by each method that posts notifications. A null result makes those methods
     * return without posting anything.
     */
    private NotificationManager notificationManager; // The system notification manager
    /**
     * Application context, set in onCreate and used for dialogs, notifications, broadcasts and
     * receivers.
     */
    Context mContext;

    /**
     * Raw list of Integer types found while an update was already starting. handleCheckFirmware
     * clears it at its start, and onTaskDone turns it into a new check request.
     */
    ArrayList pendingTypes; // Accumulated update types
    /**
     * Holds the single info dialog. showInfoDialog dismisses the previous one, and a CANCEL intent
     * with dismiss_dialog set dismisses it.
     */
    private AlertDialog updateDialog; // Display update result.
    // task queue
    Vector taskQueue = new Vector();

    /**
     * Runs progress, prompt and finish messages. Heavy work goes instead to updateHandler on the
     * background thread.
     */
    Handler uiHandler = new ServiceMessageHandler(this);

    /**
     * Created in onCreate. It is acquired in onTaskStarted and released in onTaskDone, so each
     * started task must be reported done exactly once.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Looper of the update thread, quit in onDestroy.
     */
    private Looper looper;
    // Updating handler : handle confirm update/ check firmware /start update
    Handler updateHandler;

    // Debug use only
    boolean debugMode = false;

    // preboot update
    int preBootErrorType = 0;

    /**
     * Shared progress dialog for types 5, 6 and 7. It is only touched inside the synchronized show
     * and dismiss methods.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Builds an auto-cancelling notification whose tap starts this service with the given intent.
     * The content title is always the service name.
     */
    private Notification buildNotification(int icon, int title, int text,
            Intent intent, int id) {
        Notification.Builder b = new Notification.Builder(mContext);
        b.setSmallIcon(icon);
        b.setContentTitle(mContext.getString(R.string.service_name));
        b.setContentText(mContext.getString(text));
        // The type is passed as the request code, so each type gets its own PendingIntent. A later
        // notification for the same type replaces the extras through FLAG_UPDATE_CURRENT.
        b.setContentIntent(PendingIntent.getService(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        b.setDefaults(Notification.DEFAULT_LIGHTS);
        b.setAutoCancel(true);
        b.setShowWhen(false);
        b.setOngoing(false);

        return b.build();
    }

    /**
     * Writes the per-type status property. onTaskDone stores 1 after success and 0 after failure,
     * replacing the 2 that onTaskStarted sets while types 2 and 4 run.
     */
    private static void saveBootResult(int type, int result) {
        Logger.debug("FirmwareManager", "Booted result-> "
                + FirmwareHelper.getStatusProperty(type) + "=" + result);
        SystemProperties.set(FirmwareHelper.getStatusProperty(type),
                Integer.toString(result));
    }

    /**
     * Packs the type above the low byte of the message code, so each type can be removed on its
     * own. For type 3 the code is (3 << 8) + 4 = 772, with arg1 = 3 and the progress file path in
     * obj.
     */
    private void sendUpdateMessage(int type, String path, boolean isInstant) {
        Message msg = uiHandler.obtainMessage((type << 8) + MSG_FW_PROGRESS, type,
                -1, path);
        // Delivered after 3 seconds unless instant.
        uiHandler.sendMessageDelayed(msg, isInstant ? 0 : 3000);
    }

    /**
     * Valid types are 0 through 9. Every array lookup by an untrusted type goes through this test
     * first.
     */
    private static boolean isKnownType(int type) {
        return type >= 0 && type < updateTags.length;
    }

    /**
     * Calls stopSelf without looking at taskQueue or pendingTypes, so the caller must already know
     * no work is left.
     */
    static void stopIfIdle(FirmwareUpdateService service) {
        Logger.debug("FirmwareManager", "Seems no other works to do, stop self");
        service.stopSelf();
    }

    /**
     * Shows a one-button notice. The dismiss receiver is wired the same way as in
     * showConfirmDialog, with the update handler passed in.
     */
    static void showNoticeDialog(FirmwareUpdateService service, int messageId, int type) {
        CloseDialogReceiver receiver = new CloseDialogReceiver(service.mContext,
                service.updateHandler);

        AlertDialog dialog = new AlertDialog.Builder(service.mContext)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.service_name)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes,
                        new ServiceNoticeListener(service)).create();

        // The receiver starts out marked as declined and learns which dialog and type it belongs
        // to before it is attached.
        receiver.dialog = dialog;
        receiver.type = type;
        receiver.declined = true;

        dialog.setOnDismissListener(receiver);
        dialog.setCancelable(false);
        // A service context has no activity window token, so the dialog is given a system window
        // type to be shown at all.
        dialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.show();
    }

    /**
     * Reads the current percent from the progress file, refreshes the display, then schedules the
     * next progress message 3 seconds later, which keeps a polling cycle going for as long as that
     * message keeps being handled.
     */
    static void showUpdateProgress(FirmwareUpdateService service, int type, String path) {
        service.updateProgressNotification(false, type, FirmwareHelper.readUpdateProgress(path));
        service.sendUpdateMessage(type, path, false);
    }

    /**
     * Shows the normal, first-time confirmation prompt for this updater.
     */
    static void handleConfirmUpdate(FirmwareUpdateService service, FirmwareUpdater updater) {
        Logger.debug("FirmwareManager",
                "handleConfirmUpdate for type:" + updater.getType() + " path:" + updater.getRomPath());
        service.showConfirmDialog(updater, false);
    }

    /**
     * Walks the requested types in order and starts at most one update per call. Example: types
     * {3, 0, 7} where type 3 reports state 4 means type 3 is queued and 0 and 7 go to pendingTypes
     * without any further checks.
     */
    static void handleCheckFirmware(FirmwareUpdateService service, int[] types) {
        // Clears types left over from an earlier round, so only this request's remainder is
        // carried forward.
        if (service.pendingTypes.size() != 0) {
            service.pendingTypes.clear();
        }
        // Once an update is started, the remaining types are kept for later.
        boolean updateStarted = false;
        // Unknown types are logged and skipped even after an update has started, so they never
        // reach pendingTypes.
        for (int type : types) {
            if (!isKnownType(type)) {
                Logger.warn("FirmwareManager", "Unknown firmware type: " + type);
            } else if (updateStarted) {
                service.pendingTypes.add(Integer.valueOf(type));
            } else if ((service.preBootErrorType >> type & 1) == 1) {
                Logger.warn("FirmwareManager",
                        "FirmwareUpdateService : forece skip the firmware update flow: " + FirmwareHelper.TYPES[type]);
            } else {
                Logger.debug("FirmwareManager", "handleCheckFirmware type:" + type);
                // Builds an updater for this type, then checks in turn whether the device supports
                // it and whether its tool is ready before comparing versions.
                FirmwareUpdater updater = FirmwareHelper.createFirmwareByType(type);
                if (!updater.isSupported(service.mContext)) {
                    Logger.verbose("FirmwareManager",
                            "Device not support " + FirmwareHelper.TYPES[type] + " firmware update");
                } else {
                    Logger.debug("FirmwareManager", "Firmware: " + updater.toString());
                    if (!updater.isToolReady()) {
                        Logger.warn("FirmwareManager", "Fimrware is not ready.");
                    } else {
                        Logger.debug("FirmwareManager", "Fimrware prepared, start check");
                        // State 0, or any state in debug mode, shows the new-firmware
                        // notification. State 4 outside debug mode broadcasts and queues the
                        // update at once. Any other non-zero state does nothing.
                        int state = FirmwareHelper.checkNewerFirmware(updater);
                        if (state != 0 && !service.debugMode) {
                            if (state == 4) {
                                service.notifyFirmwareUpdating(type);
                                service.enqueueTask(updater);
                                // Marks that an update has started, so every later known type in
                                // this loop is deferred to pendingTypes.
                                updateStarted = true;
                            }
                        } else {
                            service.showNewFirmwareNotification(updater, type);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a Yes/No prompt for one updater. Both listeners get the same dismiss receiver, so
     * they can act on the dialog it tracks.
     */
    private void showConfirmDialog(FirmwareUpdater updater, boolean isReUpdate) {
        int type = updater.getType();

        // The type must be 0 to 9, since it indexes the message arrays directly.
        final int messageId = isReUpdate ? failureMessages[type]
                : confirmMessages[type];

        CloseDialogReceiver receiver = new CloseDialogReceiver(mContext,
                updateHandler);

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.service_name)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes,
                        new ServiceConfirmListener(this, type, isReUpdate,
                                receiver, updater))
                .setNegativeButton(android.R.string.no,
                        new ServiceDeclineListener(this, receiver)).create();

        receiver.dialog = dialog;
        receiver.type = type;
        receiver.declined = true;

        dialog.setOnDismissListener(receiver);
        // Not cancelable, so the back key cannot close it; only the buttons or the receiver can.
        dialog.setCancelable(false);
        dialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.show();
    }

    /**
     * Show the progress dialog with the given message.
     *
     * @param title the dialog title
     * @param msg the message to display
     */
    private synchronized void showProgressDialog(String title, CharSequence msg) {
        // The dialog is created once and reused until dismissProgressDialog clears the field. The
        // later setType call replaces the earlier one, so the window ends up as
        // TYPE_BOOT_PROGRESS.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mProgressDialog.setTitle(title);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Spinner style shows no bar, so the percent is carried in the message text.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if (!mProgressDialog.isShowing()) {
            Logger.verbose("FirmwareManager", "Display progress dialog");
            mProgressDialog.show();
        }

        Logger.verbose("FirmwareManager", "Update message: " + msg);
        // The message is replaced on every call, including when the dialog was already showing.
        mProgressDialog.setMessage(msg);
    }

    /**
     * Remove or display new progress noticfication
     *
     * @param cancel {@code true} if wants to remove the notification.
     * @param type the update type
     * @param progress the progress
     */
    private void updateProgressNotification(boolean cancel,
            int type, int progress) {
        Logger.debug("FirmwareManager", "updateProgressNotification, cancel:"
                + cancel + " type:" + type);
        // Fetched before the type test, but the dialog path does not use it.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // PadFone types show a progress dialog instead of a notification
        if (type == 7 || type == 6 || type == 5) {
            // Types 5, 6 and 7 use the shared dialog. Cancelling dismisses it, otherwise its text
            // is refreshed.
            if (!cancel) {
                String title = mContext.getString(R.string.service_name);
                // Progress 42 gives the message "<progress title> 42%".
                String message = String.format("%s %d%%",
                        mContext.getString(progressTitles[type]), progress);
                showProgressDialog(title, message);
            } else {
                dismissProgressDialog();
            }
            return;
        }
        // Notification types need the manager. Without it the update is dropped silently.
        if (notificationManager == null) {

            return;
        }
        if (!cancel) {
            Log.d("FirmwareManager", "updateProgressNotification, progress:"
                    + progress);
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setSmallIcon(R.drawable.stat_sys_download);
            // Ongoing, so the user cannot swipe it away while the update runs. It is only removed
            // through the cancel branch.
            builder.setOngoing(true);
            builder.setContentTitle(mContext.getString(progressTitles[type]));
            builder.setWhen(0);

            // Calculate fake progress
            int percent = Math.min(progress, 100);

            // For bar types the info text uses the value capped at 100: a progress of 130 shows
            // "100%".
            int max = 100; // Always max > 0
            // Types 8 and 9 show an indeterminate bar and no percent text.
            if (type != 8 && type != 9) {
                builder.setProgress(max, progress, false);
                builder.setContentInfo(percent + "%");
            } else {
                // GIC types show an indeterminate progress
                builder.setProgress(0, 0, true);
            }

            // The tag and icon id together identify the notification. Cancel uses the same pair,
            // and other icon ids under the same tag are separate notifications.
            notificationManager.notify(updateTags[type],
                    R.drawable.stat_sys_download, builder.build());
        } else {
            notificationManager.cancel(updateTags[type],
                    R.drawable.stat_sys_download);
        }
    }

    /**
     * Remove or show update result, notification or an {@link AlertDialog}
     *
     * @param isSuccess {@code true} if notification content is showd success
     *            message.
     * @param visible Show or remove notification.
     * @param type The updated type
     */
    private void showUpdateResultNotification(boolean isSuccess,
            boolean visible, int type) {
        // Types 5, 6 and 7 report success with a dialog instead of a notification. Every other
        // case, and every failure, goes through the notification manager.
        Logger.debug("FirmwareManager", "notificationForUpdateResult visible:"
                + visible + " tags:" + updateTags[type]
                + " ,success : " + isSuccess);

        // For types 5, 6 and 7 a success dialog replaces the notification and the method returns
        // early.
        if (isSuccess && visible) {
            if (type == 7) {
                showInfoDialog(R.string.msg_upgrade_padfone_pad_success, R.string.msg_do_not_reboot_padfone_setation);
                return;
            } else if (type == 5) {
                showInfoDialog(R.string.msg_upgrade_success, R.string.msg_do_not_reboot_padfone_setation);
                return;
            } else if (type == 6) {
                showInfoDialog(R.string.msg_upgrade_padfone_dock_success, R.string.msg_do_not_reboot_padfone_setation);
                return;
            }
        }

        if (notificationManager == null) {
            notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

        }

        if (notificationManager == null) {
            return;
        }

        // For State Bar
        int icon = R.drawable.stat_sys_warning;
        int message = R.string.msg_update_fail;
        Intent intent = null;
        // A failure notification carries a CHECK_FIRMWARE intent for just this type, so tapping it
        // runs the check again. Success gets an empty intent.
        if (isSuccess) {
            icon = R.drawable.stat_sys_update_ok;
            message = R.string.msg_update_success;
        } else {

            intent = new Intent(mContext, FirmwareUpdateService.class);
            intent.setAction("com.teltario.hardwarestub.firmware.action.CHECK_FIRMWARE");
            intent.putExtra("type", new int[] {
                type
            });
        }
        // Cancelling uses the icon id that matches isSuccess, so clearing both possible result
        // notifications needs one call with true and one with false.
        if (visible) {
            Notification notification = buildNotification(icon,
                    R.string.service_name, message, intent == null ? new Intent() : intent,
                    type);
            // Call extended version of notify with tags name and show
            // notification.
            notificationManager.notify(updateTags[type], icon, notification);
        } else {
            // ReCalled extended version of cancel with tags name.
            notificationManager.cancel(updateTags[type], icon);
        }
    }

    private void showInfoDialog(int titleId, int messageId) {
        // Only one info dialog is kept on screen, so any earlier one is closed first.
        if (updateDialog != null) {
            updateDialog.dismiss();
        }

        updateDialog = new AlertDialog.Builder(mContext)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(titleId)
                .setMessage(R.string.msg_do_not_reboot_padfone_setation)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new ServiceDialogNoOpListener(this))
                .create();
        updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
        updateDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        updateDialog.show();
    }

    /**
     * Takes only the head task per call. It posts an immediate progress message, schedules the
     * task itself to run on the update thread 200 ms later, then removes it from the queue.
     */
    static void startNextTask(FirmwareUpdateService service) {
        synchronized (service.taskQueue) {
            if (service.taskQueue.size() > 0) {
                UpdateTask task = (UpdateTask) service.taskQueue.firstElement();
                Logger.debug("FirmwareManager", "Task put to run for type:" + task.updater.getType());
                FirmwareUpdater updater = task.updater;
                service.sendUpdateMessage(updater.getType(), updater.getProgressFile(), true);
                service.updateHandler.postDelayed(task, 200L);
                // Once removed here, the task can no longer be cancelled through removeTasks.
                service.taskQueue.remove(task);
            }
        }
    }

    /**
     * Prompts again after a failed update, using the failure message for the type.
     */
    static void handleConfirmFailed(FirmwareUpdateService service, FirmwareUpdater updater) {
        Logger.debug("FirmwareManager",
                "handleConfirmFailed for type:" + updater.getType() + " path:" + updater.getRomPath());
        service.showConfirmDialog(updater, true);
    }

    /**
     * Queues the task under the queue lock, then asks the update thread to start, which happens
     * through MSG_START_UPDATE.
     */
    final void enqueueTask(FirmwareUpdater updater) {
        synchronized (taskQueue) {
            UpdateTask task = new UpdateTask(updater, this, debugMode);
            taskQueue.add(task);
        }
        uiHandler.removeMessages(MSG_REMOVE_TYPE);

        // Start update
        Message msg = updateHandler.obtainMessage(MSG_START_UPDATE);
        updateHandler.sendMessage(msg);
    }

    /**
     * Remove or show new firmware, notification
     *
     * @param updater We will show notification if updater is not {@code null}.
     * @param type The type to process
     */
    private void showNewFirmwareNotification(FirmwareUpdater updater, int type) {

        Logger.debug("FirmwareManager",
                "notificationForNewFirmware, fw:" + updater + " tags:"
                        + updateTags[type]);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (notificationManager == null) {
            return;
        }

        if (updater != null) {
            // Both possible result notifications for this type are cleared before the new-firmware
            // one is posted, since each uses its own icon id under the same tag.
            showUpdateResultNotification(true, false, type);
            showUpdateResultNotification(false, false, type);

            // Display the tip to indicate new firmware is ready
            Intent intent = new Intent(mContext, FirmwareUpdateService.class);
            intent.setAction("com.teltario.hardwarestub.firmware.action.CONFIRM_UPDATE");
            // Stores the updater's data in the intent, so a CONFIRM_UPDATE tap can rebuild it
            // through createFirmwareFromIntent.
            updater.writeToIntent(intent);
            Notification noti = buildNotification(R.drawable.stat_sys_update,
                    R.string.service_name, newFirmwareMessages[type], intent,
                    type);

            // Call extended version of notify with tags name and show
            // notification.
            notificationManager.notify(updateTags[type],
                    R.drawable.stat_sys_update, noti);
        } else {
            // ReCalled extended version of cancel with tags name.
            notificationManager.cancel(updateTags[type],
                    R.drawable.stat_sys_update);
        }
    }

    /**
     * Remove waiting update type(s)
     *
     * @param type The update type
     */
    private void removeTasks(int type) {
        synchronized (taskQueue) {
            if (taskQueue.size() > 0) {
                // The raw Vector is cast to a typed one only to get a typed iterator. Iterator
                // removal is used because removing from the Vector inside the loop would break the
                // iteration.
                Iterator<UpdateTask> iterator = ((Vector<UpdateTask>) taskQueue).iterator();
                while (iterator.hasNext()) {
                    UpdateTask task = iterator.next();
                    if (task.updater.getType() == type) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    static boolean isDocked(FirmwareUpdateService service) {
        // Registering returns the current sticky dock intent at once, and the receiver goes again
        // right after. A missing intent counts as dock state 0.
        BroadcastReceiver receiver = new DockEventReceiver(service);
        Intent intent = service.mContext.registerReceiver(receiver,
                new IntentFilter("android.intent.action.DOCK_EVENT"));
        service.mContext.unregisterReceiver(receiver);
        int dockState = intent != null ? intent.getIntExtra("android.intent.extra.DOCK_STATE", 0) : 0;
        // True on an all-in-one device or when the dock state extra equals 13.
        return FirmwareHelper.isOnAio() || dockState == 13;
    }

    private void removeProgressMessages(int type) {
        // Posted at the front of uiHandler's queue, so the removal runs before any progress
        // message already waiting there.
        uiHandler.postAtFrontOfQueue(new DelayedRemovalRunnable(this, type));
    }

    static boolean isAcPlugged(FirmwareUpdateService service) {
        BroadcastReceiver receiver = new BatteryReceiver(service);
        Intent intent = service.mContext.registerReceiver(receiver,
                new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        service.mContext.unregisterReceiver(receiver);
        // Only the AC flag of "plugged" is tested. A missing intent gives false.
        return intent != null && (intent.getIntExtra("plugged", 0) & BatteryManager.BATTERY_PLUGGED_AC) != 0;
    }

    final void showToastMessage(int resId, int type) {
        Logger.debug("FirmwareManager", "showToastMessage, type:" + type);
        Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * A missing DEVICE_PROVISIONED setting reads as 0, so the device then counts as not
     * provisioned.
     */
    final boolean isDeviceNotProvisioned() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 0;
    }

    /**
     * Broadcasts that an update of this type is starting, before the task is queued.
     */
    final void notifyFirmwareUpdating(int type) {
        Logger.debug("FirmwareManager", "notifyFirmwareUpdating, type:" + type);
        Intent intent = new Intent(
                "com.teltario.services.firmware.action.FIRMWARE_UPDATING");
        intent.putExtra("type", type);
        mContext.sendBroadcast(intent);
    }

    /**
     * Registering with a null receiver just returns the sticky battery intent. Any non-zero plug
     * source counts, and a missing intent gives true, unlike isAcPlugged which gives false.
     */
    static boolean isPowerPlugged(FirmwareUpdateService service) {
        IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent intent = service.mContext.registerReceiver(null, filter);
        if (intent != null) {
            if (intent.getIntExtra("plugged", 0) == 0) {
                Logger.debug("FirmwareManager", "Not BATTERY PLUGGED");
                return false;
            }
            Logger.debug("FirmwareManager", "BATTERY PLUGGED");
        }
        return true;
    }

    /**
     * Clearing the field makes the next showProgressDialog build a fresh dialog.
     */
    private synchronized void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

    }

    @Override
    public final void onTaskStarted(FirmwareUpdater updater) {
        int type = updater.getType();
        if (type == 2 || type == 4) {
            SystemProperties.set(FirmwareHelper.getStatusProperty(type),
                    Integer.toString(2));
        }

        // Keeps the device awake until onTaskDone releases the lock.
        wakeLock.acquire();

        // An instant progress message starts the display at once, without the usual 3-second wait.
        sendUpdateMessage(updater.getType(), updater.getProgressFile(), true);
    }

    @Override
    public final void onTaskDone(FirmwareUpdater updater, int result) {

        wakeLock.release();

        Logger.debug("FirmwareManager", "onTaskDone, result = " + result);

        if (result == 0) {

            int type = updater.getType();

            Logger.debug("FirmwareManager", "Success to update type: " + FirmwareHelper.getTypeName(type));

            // Notify the current version (after updated)
            String firmVersion = VersionInfo.getVersion(type);
            // In debug mode the reported version can be replaced by the tag plus the
            // debug.firmware.version property, for example "TAG_FW_TOUCH_" followed by that value.
            if (debugMode) {
                // Need to extract specific string
                String debugVersion = SystemProperties.get(
                        "debug.firmware.version", null);
                if (debugVersion != null) {
                    firmVersion = updateTags[type] + "_" + debugVersion;
                }
            }
            Logger.debug("FirmwareManager", "type:" + type
                    + " version:" + firmVersion);
            // The version broadcast is only sent when a version string exists.
            if (firmVersion != null) {
                Intent intent = new Intent(
                        "com.teltario.services.firmware.action.VERSION_CHANGE");
                intent.putExtra("type", type);
                intent.putExtra("version", firmVersion);
                mContext.sendBroadcast(intent);
            }

            // ReConfirm to removve type
            removeProgressMessages(type);

            // Remove progressing notification
            updateProgressNotification(true, type, 100);

            // A failure notification left by an earlier try goes.
            showUpdateResultNotification(false, false, type);
            //If your wants to display the information for touch/pf
            showUpdateResultNotification(true, true, type);

            // Change state if needed
            if (type == 2 || type == 4) {
                saveBootResult(type, 1);
            }

        } else {

            int type = updater.getType();

            Logger.debug("FirmwareManager", "Failed to update type: " + FirmwareHelper.getTypeName(type));

            // ReConfirm to remove type
            removeProgressMessages(type);
            // Remove progress notification
            updateProgressNotification(true, type, 100);
            // Imediately to reupdate or cancelate for touch/pfs type,
            showUpdateResultNotification(false, true, type);
            // Immediate to reupdate
            uiHandler.removeMessages(MSG_REMOVE_TYPE);
            // Hands the failed updater to uiHandler so it can act on the finished update.
            Message msg = uiHandler.obtainMessage(MSG_FINISHED_UPDATE, updater);
            uiHandler.sendMessage(msg);

            // Change state if needed
            if (type == 2 || type == 4) {
                saveBootResult(type, 0);
            }

            // ReConfirm to remove type
            removeProgressMessages(updater.getType());

            // Remove progress notification
            updateProgressNotification(true, updater.getType(), 100);
            // Imediately to reupdate or cancelate for touch/pfs type,
            showUpdateResultNotification(false, true, updater.getType());
        }

        // Start pending updates
        if (pendingTypes.size() != 0) {
            // Copies the deferred types into an array. Example: pending [5, 8] becomes {5, 8},
            // sent as MSG_CONFIRM_UPDATE with arg1 1. The list itself is cleared by the next
            // handleCheckFirmware.
            int[] types = new int[pendingTypes.size()];
            for (int i = 0; i < pendingTypes.size(); ++i) {
                types[i] = (Integer) pendingTypes.get(i);
            }
            Message msg = updateHandler.obtainMessage(MSG_CONFIRM_UPDATE, 1, 0,
                    types);
            updateHandler.sendMessage(msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The application context is kept for all later dialogs, notifications and receivers.
        mContext = getApplicationContext();

        // Read once per service creation. Each set bit names a type that handleCheckFirmware will
        // skip.
        preBootErrorType = SystemProperties.getInt(
                "service.fw.update.error_type", 0);
        Logger.debug("FirmwareManager",
                "FirmwareUpdateService : mPreBootUpdateErorType - "
                        + Integer.toBinaryString(preBootErrorType));

        // Start update service thread and updating handler to handle jobs.
        HandlerThread ht = new HandlerThread("FirmwareUpdateService.UpdateThread");
        // The update thread must be started before its looper can be fetched for updateHandler.
        ht.start();

        looper = ht.getLooper();
        updateHandler = new ServiceLooperHandler(this, looper);

        pendingTypes = new ArrayList();

        // Make sure device wake up when updating
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on during updates, and ON_AFTER_RELEASE resets the
        // user-activity timer when the lock is released.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "FirmwareManager.FirmwareUpdateService.WakeLock");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the update thread; messages still pending there are dropped.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean delay = false;
        // Debug mode is read again on every start command, so it can change between requests.
        debugMode = FirmwareHelper.isBootDebug();
        // Process intents
        String action = intent == null ? null : intent.getAction();
        if ("com.teltario.hardwarestub.firmware.action.CHECK_FIRMWARE".equals(action)) {
            int[] types = intent.getIntArrayExtra("type");
            // A missing or empty type array is only logged.
            if (types != null && types.length > 0) {
                Message msg = updateHandler.obtainMessage(MSG_CONFIRM_UPDATE,
                        1, 0, types);

                // If request is related to PadFone types, send the Message
                // 5 seconds later to let the PadFone driver info load.
                for (int type : types) {
                    // Any of types 5, 6 or 7 delays the whole request, including the other types
                    // in it.
                    if (type == 7 || type == 5 || type == 6) {
                        delay = true;
                        break;
                    }
                }
                if (delay) {
                    Logger.debug("FirmwareManager", "Delayed 5000ms for loading PadFone Setation driver info");
                    updateHandler.sendMessageDelayed(msg, 5000);
                } else {
                    updateHandler.sendMessage(msg);
                }
            } else {
                Logger.warn("FirmwareManager", "No reqest to check");
            }
        } else if ("com.teltario.hardwarestub.firmware.action.CONFIRM_UPDATE".equals(action)) {
            // User confirmed to update firmware
            int type = intent.getIntExtra("type", -1);
            if (isKnownType(type)) {
                FirmwareUpdater fw = FirmwareHelper.createFirmwareFromIntent(intent);
                // The type rebuilt from the intent is checked again, since it indexes the arrays
                // as well.
                if (fw != null && isKnownType(fw.getType())) {
                    uiHandler.removeMessages(MSG_REMOVE_TYPE);

                    // Post to show the update prompt
                    Message msg = uiHandler.obtainMessage(MSG_PROMPT_UPDATE, fw);
                    uiHandler.sendMessage(msg);
                } else {
                    Logger.warn("FirmwareManager", "Cannot restore FirmwareData");
                }

            } else {
                Logger.warn("FirmwareManager", "Cannot restore Firmware Type");
            }
        } else if ("com.teltario.hardwarestub.firmware.action.CANCEL".equals(action)) {

            int[] types = intent.getIntArrayExtra("type");
            // dismiss_dialog closes the current info dialog even when no types are given.
            boolean dismissDialog = intent.getBooleanExtra("dismiss_dialog", false);
            if (dismissDialog) {
                if (updateDialog == null) {
                    Log.d("FirmwareManager",
                            "mPFSFWUpdateDialog == null");
                } else {
                    Log.d("FirmwareManager", "Call mPFSFWUpdateDialog.dismiss()");
                    updateDialog.dismiss();
                }
            }
            if (types != null && types.length > 0) {
                for (int type : types) {
                    if (!isKnownType(type)) {
                        Logger.warn("FirmwareManager", "Unknown firmware type: " + type);
                        continue;
                    }
                    Logger.debug("FirmwareManager", "Cancel notification for " + updateTags[type]);
                    // For each known type, the cancel drops its queued tasks, removes the
                    // new-firmware notification, broadcasts CLOSE_DIALOG, drops pending progress
                    // messages and clears the progress display.
                    removeTasks(type);
                    showNewFirmwareNotification(null, type);
                    mContext.sendBroadcast(new Intent("com.teltario.hardwarestub.firmware.action.CLOSE_DIALOG"));
                    // Removes only this type's progress code, such as 772 for type 3.
                    uiHandler.removeMessages((type << 8) + MSG_FW_PROGRESS);
                    updateProgressNotification(true, type, 0);
                }
            } else {
                Logger.warn("FirmwareManager", "Nothing to cancel but receive the action");
            }
        }
        // The default return lets the system restart the service after it is killed, in which case
        // it receives a null intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
