/*
 * Lets the user pick a firmware type and folder, run an update and see its progress and result.
 * onClick builds a FirmwareUpdater through FirmwareHelper and posts an UpdateTask on a worker
 * HandlerThread, while message 1 on mHandler polls the updater's progress file. The task reports
 * through onTaskStarted and onTaskDone, which hold a full wake lock, write the type's status
 * property and post numbered messages. The progress dialog, wake lock and current instance are
 * static, so an update that outlives one instance can report to the next.
 */
package com.teltario.hardwarestub.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.hardwarestub.R;
import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;

import com.teltario.servicescommon.Logger;

public class FirmwareUpdateActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener,
        UpdateTaskListener {

    private final Handler mHandler = new ActivityMessageHandler(this);
    /**
     * Static so a lock taken under one instance can be released from postResult or a later
     * instance.
     */
    private static PowerManager.WakeLock wakeLock;
    private String[] firmwareNames;
    /**
     * Type codes matched by index to firmwareNames and the spinner entries; selectedIndex picks
     * from both.
     */
    private int[] firmwareTypes;

    private Spinner firmwareSpinner;
    private ImageButton browseButton;
    private Button updateButton;
    private TextView pathView;
    /**
     * Shared across instances; onCreate creates it only when null, and onDestroy sets it to null.
     */
    static ProgressDialog mProgressDialog;
    /**
     * The instance on screen, or null once none is. An update outlives the instance that started
     * it, so its dialogs and result go to this one.
     */
    static FirmwareUpdateActivity current;

    private int selectedIndex = 0;
    /**
     * True from the update click until a result dialog re-enables the button; it is saved across
     * recreation and tells onDestroy to leave the update's resources alone.
     */
    private boolean isWorking = false;
    private String selectedPath;


    /**
     * Writes the final status, 1 on success or 0 on failure, into the type's status property,
     * replacing the 2 written when the task started.
     */
    private static void saveResult(int type, int status) {
        final String TAG = "FirmwareManager";
        Logger.debug(TAG,
                "Booted result-> " + FirmwareHelper.getStatusProperty(type)
                        + "=" + status);
        SystemProperties.set(FirmwareHelper.getStatusProperty(type),
                Integer.toString(status));
    }

    /**
     * removeDialog before showDialog makes onCreateDialog run again, so the title names the
     * current selection.
     */
    static void showSuccessDialog(FirmwareUpdateActivity activity) {
        activity.setButtonEnabled(true);
        activity.removeDialog(2);
        activity.showDialog(2);
    }

    // Shows the current progress and polls the progress file again after a delay
    static void updateProgress(FirmwareUpdateActivity activity, int type, String file) {
        // Each call queues the next poll as message 1, 3000 ms later, through sendProgress; the
        // chain stops when postResult or onDestroy removes message 1.
        int progress = FirmwareHelper.readUpdateProgress(file);
        Logger.debug("FirmwareManager", "Update type:" + type + " progress: " + progress);
        mProgressDialog.setProgress(progress);
        activity.sendProgress(type, file, true);
    }

    static void showFailureDialog(FirmwareUpdateActivity activity) {
        activity.setButtonEnabled(true);
        activity.removeDialog(3);
        activity.showDialog(3);
    }

    @Override
    public void onTaskStarted(FirmwareUpdater updater) {
        int type = updater.getType();

        // A lock still held from an earlier update is reused rather than acquired a second time.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and CPU on during the update; ON_AFTER_RELEASE keeps
            // the screen on for a moment after release.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "FirmwareManager");
            wakeLock.acquire();
            Log.d("FirmwareManager", "acquire wakelock!! " + wakeLock);
        }

        SystemProperties.set(FirmwareHelper.getStatusProperty(type),
                Integer.toString(2));
        Message msg = mHandler.obtainMessage(0);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onTaskDone(FirmwareUpdater updater, int result) {
        final String TAG = "FirmwareManager";
        int type = updater.getType();
        Logger.debug(TAG, "onTaskDone, result = " + result);
        // Result 0 means success; any other value counts as failure.
        if (result == 0) {
            Logger.debug(TAG, "Success to update type: " + type);
            // Set to 100 before postResult dismisses the dialog, if a screen still holds one.
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(100);
            }
            postResult(2);
            saveResult(type, 1);
        } else {
            Logger.debug(TAG, "Failed to update type: " + type);
            postResult(3);
            saveResult(type, 0);
        }
    }

    /**
     * Message 1 carries the type in arg1 and the progress file path as obj. onClick sends the
     * first poll at once, and updateProgress queues the later ones with a delay.
     */
    final void sendProgress(int type, String file, boolean delay) {
        Message msg = mHandler.obtainMessage(1, type, -1, file);
        if (delay)
            mHandler.sendMessageDelayed(msg, 3000);
        else
            mHandler.sendMessage(msg);
    }

    private void setButtonEnabled(boolean enabled) {
        // isWorking and the button state change together, so a disabled button marks a running
        // update.
        isWorking = !enabled;
        updateButton.setEnabled(enabled);
    }

    /**
     * The dialog is dismissed and queued polls are removed before the result message is sent, so
     * no queued poll runs after the result. The wake lock is released last.
     */
    private void postResult(int type) {
        dismissProgressDialog();
        mHandler.removeMessages(1);
        Message msg = mHandler.obtainMessage(type);
        mHandler.sendMessage(msg);
        releaseWakeLock();
    }

    private Looper looper;
    private Handler workerHandler;

    /**
     * Request 0 is the folder picker started by onClick; a cancelled result or a null path leaves
     * the selection unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("FILE_PATH");
                    if (path != null) {
                        pathView.setText(path);
                        selectedPath = path;
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        FirmwareUpdater updater;
        Intent i;
        UpdateTask ut;
        switch (v.getId()) {
            case R.id.addntl_browse:
                i = new Intent();
                i.putExtra("ONLY_MP_SUPPORT", false);
                i.putExtra("NEED_INPUT_DIALOG", false);
                i.putExtra("DEFAULT_PATH", pathView.getText().toString());
                i.setClassName("com.teltario.filemanager", "com.teltario.filemanager.dialog.FolderSelection");
                startActivityForResult(i, 0);
                break;
            case R.id.addntl_update:
                setButtonEnabled(false);

                // The updater comes from the spinner's type and the chosen path; isToolReady
                // decides whether the update can start.
                updater = FirmwareHelper.createFirmware(
                        firmwareTypes[selectedIndex], selectedPath);
                if (updater.isToolReady()) {
                    ut = new UpdateTask(updater, this, true);
                    // The task starts on the worker thread after 1000 ms, while the first progress
                    // poll goes out at once.
                    workerHandler.postDelayed(ut, 1000);
                    sendProgress(updater.getType(), updater.getProgressFile(), false);
                } else {
                    Toast.makeText(this, "No available firmware for "
                            + updater, Toast.LENGTH_SHORT).show();
                    setButtonEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        // Each instance starts its own worker thread; onDestroy quits it only when no update is
        // running.
        HandlerThread thread = new HandlerThread("FirmwareUpdateService.UpdateThread");
        thread.start();
        looper = thread.getLooper();
        workerHandler = new Handler(looper);

        firmwareNames = getResources().getStringArray(R.array.fw_update_names);
        firmwareTypes = getResources().getIntArray(R.array.fw_update_values);
        firmwareSpinner = (Spinner) findViewById(R.id.addntl_firmwares);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(this,
                        R.array.fw_update_names,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firmwareSpinner.setAdapter(adapter);
        firmwareSpinner.setOnItemSelectedListener(this);
        pathView = (TextView) findViewById(R.id.addntl_path);
        browseButton = (ImageButton) findViewById(R.id.addntl_browse);
        browseButton.setOnClickListener(this);
        updateButton = (Button) findViewById(R.id.addntl_update);
        updateButton.setOnClickListener(this);
        // Reused while set, so a recreated instance keeps the dialog showing a running update's
        // progress.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        // Restoring isWorking keeps the update button disabled after recreation while the update
        // continues.
        if (savedInstanceState != null) {
            isWorking = savedInstanceState.getBoolean("fwupdate.isworking", false);
            selectedPath = savedInstanceState.getString("fwupdate.selected_path");
        } else {
            selectedPath = getString(R.string.default_firmware_path);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                // The scale of 100 matches the 100 that onTaskDone sets on success.
                mProgressDialog.setMax(100);
                mProgressDialog.setTitle(getResources().getString(
                        R.string.fw_update_title,
                        firmwareNames[selectedIndex]));
                dialog = mProgressDialog;
                break;
            case 3:
                dialog = new AlertDialog.Builder(this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(
                                getResources().getString(R.string.fw_update_title,
                                        firmwareNames[selectedIndex]))
                        .setMessage(getString(R.string.fw_update_failed_message))
                        .setPositiveButton(android.R.string.ok,
                                new ActivityCancelListener(this)).create();
                // Only the OK button closes the result dialogs; a touch outside does nothing.
                dialog.setCanceledOnTouchOutside(false);
                break;
            case 2:
                dialog = new AlertDialog.Builder(this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(
                                getResources().getString(R.string.fw_update_title,
                                        firmwareNames[selectedIndex]))
                        .setMessage(getString(R.string.fw_update_success_message))
                        .setPositiveButton(android.R.string.ok,
                                new ActivityConfirmListener(this)).create();
                dialog.setCanceledOnTouchOutside(false);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While an update runs, the wake lock and dialog stay up until postResult ends them, and
        // the worker thread is left to it. The static reference and this screen's progress polls
        // are dropped either way.
        if (!isWorking) {
            releaseWakeLock();
            dismissProgressDialog();
            looper.quitSafely();
        }
        mProgressDialog = null;
        mHandler.removeMessages(1);
        // A newer instance may already hold current, so only this instance's own entry is cleared.
        if (current == this) {
            current = null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        selectedIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taking current here sends later results to the instance on screen.
        current = this;
        pathView.setText(selectedPath);
        if (isWorking) {
            updateButton.setEnabled(false);
        } else {
            updateButton.setEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fwupdate.isworking", isWorking);
        outState.putString("fwupdate.selected_path", selectedPath);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // Reset to 0 so the next showing starts from an empty bar.
            mProgressDialog.setProgress(0);
            mProgressDialog.dismiss();
        }
    }

    private static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d("FirmwareManager", "release wakelock!! " + wakeLock);
        }
    }
}
