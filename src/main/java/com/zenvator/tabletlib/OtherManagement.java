/*
 * Settings screen that ties checkboxes to stored preferences, lets the user move the app's storage
 * directory, puts the parental-control toggle behind an email password check, and runs confirmed
 * upkeep tasks such as clearing the cache or removing books. Dialog buttons and background threads
 * hand their follow-up work to processhandler as numbered messages, which it handles on the UI
 * thread by switching on msg.what. Codes 1000 to 1003 start a task, 2000 and 2001 close the
 * screen, 3000 restarts the app process and 4000 carries a password-check result. The parental
 * checkbox's tag "IGNORE" marks a change made by code, so its listener skips that one callback.
 */
package com.zenvator.tabletlib;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration.Status;
import com.zenvator.service.DownloadService;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.unit.User.SocialUserInfo;
import com.zenvator.utilities.DirectoryChooserDialog;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.LoadingDialog.DialogType;
import com.zenvator.utilities.TutorialManager;
import com.zenvator.utilities.TutorialManagerFullScreen;
import com.zenvator.view.MyActionButton;

import java.io.File;

/**
 * Activity for the "other management" settings; every long-running action ends by posting a
 * message code to processhandler rather than touching views from a worker thread.
 */
public class OtherManagement extends BaseActivity {
    /**
     * Prefix for error log lines written when moving or deleting the storage directory.
     */
    final static private String classTag = OtherManagement.class.getSimpleName();
    TextView storagePath;
    CheckBox imageNounloadCheckbox;
    CheckBox parentalControlCheckbox;
    CheckBox showMyActionBtnCheckbox;
    CheckBox isReceivePushCheckBox;
    CheckBox stopPDFCheckbox;
    CheckBox offlineCheckbox;
    CheckBox showQuickbookCheckbox;
    /**
     * Level stored through User.setParentControl when parental control is turned on; 0 is stored
     * when it is turned off, and onCreate treats any level above 0 as on.
     */
    final static private int parentControlLevel = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Device is initialised before any of its directory getters are read further down.
        Device.init(this, false);
        if (Constants.keepLog)
            Log.v(Constants.logTag, "OtherManagement: onCreate()");
        setContentView(R.layout.other_management);


        imageNounloadCheckbox = (CheckBox) findViewById(R.id.image_nounload_checkbox);
        // Each checkbox is set from the saved value before its listener is attached, so this first
        // setChecked does not write the value back.
        if (Env.isNoUnloadImage) {
            imageNounloadCheckbox.setChecked(true);
        }
        imageNounloadCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved at once; there is no separate save step on this screen.
                Env.setNoUnloadImage(OtherManagement.this, isChecked);

            }
        });


        isReceivePushCheckBox = (CheckBox) findViewById(R.id.receive_notification_checkbox);
        if (Env.isReceivePush) {
            isReceivePushCheckBox.setChecked(true);
        }
        isReceivePushCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Env.setIsReceivePush(OtherManagement.this, b);
            }
        });


        stopPDFCheckbox = (CheckBox) findViewById(R.id.hd_pdf_checkbox);
        if (Env.stopUsingPDF) {
            stopPDFCheckbox.setChecked(true);
        }
        stopPDFCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Env.setStopUsingPDF(OtherManagement.this, b);
            }
        });
        // Parental control is only offered to users logged in through a social account; otherwise
        // the whole section is hidden.
        if (!User.socialLoggedin()) {
            LinearLayout parentalControlSection = (LinearLayout) findViewById(R.id.parental_control_section);
            parentalControlSection.setVisibility(View.GONE);

        }

        storagePath = (TextView) findViewById(R.id.storage_path);
        // Shows the current SD directory, which copyData and importDir replace when the user picks
        // a new location.
        storagePath.setText(Device.sdDir());

        // This listener object lives as long as the view, so m_chosenDir keeps the last choice
        // across clicks and the chooser reopens there on the next click.
        storagePath.setOnClickListener(new View.OnClickListener() {

            private String m_chosenDir = "";
            private boolean m_newFolderEnabled = true;

            @Override
            public void onClick(View arg0) {
                DirectoryChooserDialog directoryChooserDialog =
                        new DirectoryChooserDialog(OtherManagement.this,
                                new DirectoryChooserDialog.ChosenDirectoryListener() {
                                    @Override
                                    public void onChosenDir(String chosenDir) {
                                        // The chosen path is kept in the field so the neutral and
                                        // positive buttons below can read it after this callback
                                        // returns.
                                        m_chosenDir = chosenDir;
                                        Toast.makeText(
                                                OtherManagement.this, "Chosen directory: " +
                                                        chosenDir, Toast.LENGTH_LONG).show();

                                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(OtherManagement.this);


                                        builder.setTitle(R.string.storage);
                                        builder.setMessage(R.string.storage_change_msg);
                                        builder.setNegativeButton(getString(R.string.button_cancel), new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        // Three choices: cancel does nothing, "copy" moves the
                                        // existing data to the new place, and "change" switches to
                                        // the new place and deletes the old data without copying.
                                        builder.setNeutralButton(R.string.storage_copy, new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                copyData(m_chosenDir);
                                            }
                                        });
                                        builder.setPositiveButton(R.string.storage_change, new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                importDir(m_chosenDir);
                                            }
                                        });
                                        builder.show();

                                    }
                                });
                // Toggle new folder button enabling
                directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);

                // Load directory chooser dialog for initial 'm_chosenDir' directory.
                // The registered callback will be called upon final directory selection.
                directoryChooserDialog.chooseDirectory(m_chosenDir);
            }
        });

        // The state shown before the user touches it comes from the stored level, not from a
        // preference flag like the other boxes.
        parentalControlCheckbox = (CheckBox) findViewById(R.id.parental_control_checkbox);
        if (User.getParentControlLevel() > 0) {
            parentalControlCheckbox.setChecked(true);
        }
        parentalControlCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change made by cancelParentalCheckboxClick or by the 4000 handler sets the tag
                // to "IGNORE"; this branch eats that single callback and clears the tag, so
                // reverting the box does not open the password dialog again.
                if (parentalControlCheckbox.getTag() != null && parentalControlCheckbox.getTag().equals("IGNORE")) {
                    parentalControlCheckbox.setTag("");
                } else {

                    // parental control needs an email account to confirm with a password

                    if (!User.emailLoggedin()) {
                        // No email account: the toggle cannot be confirmed, so both buttons revert
                        // the box. OK also opens the account screen.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(OtherManagement.this);
                        dialog.setTitle(R.string.parental_control_text);
                        dialog.setMessage(R.string.parental_control_need_email_acc);
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.button_ok, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                account(null);
                                // Reverts the checkbox to its state before the click and dismisses
                                // the dialog.
                                cancelParentalCheckboxClick(dialog);
                            }
                        });
                        dialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelParentalCheckboxClick(dialog);
                            }
                        });
                        dialog.show();
                    } else {
                        final EditText passwordET = new EditText(OtherManagement.this);
                        passwordET.setHint(R.string.account_password);
                        // TYPE_CLASS_TEXT must be combined with the password variation for the
                        // input to be masked.
                        passwordET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(OtherManagement.this);
                        dialog.setTitle(R.string.parental_control_text);
                        dialog.setMessage(R.string.parental_control_pwd);
                        dialog.setCancelable(false);
                        dialog.setView(passwordET);
                        dialog.setNeutralButton(getString(R.string.button_ok), new OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface di, int arg1) {

                                // Same guard as the listener above, so an OK tap that comes after
                                // a change made by code does nothing.
                                if (parentalControlCheckbox.getTag() != null && parentalControlCheckbox.getTag().equals("IGNORE")) {
                                    parentalControlCheckbox.setTag("");
                                } else {
                                    final String password = passwordET.getText().toString().trim();
                                    // trim() never returns null, so an empty or all-space entry is
                                    // the only case caught here; it goes to the 4000 handler as a
                                    // failed check without any network call.
                                    if (password == null || password.length() == 0) {
                                        android.os.Message message = new android.os.Message();
                                        message.what = 4000;
                                        message.arg1 = 0;
                                        message.obj = di;
                                        processhandler.sendMessage(message);
                                    } else {
                                        // The network spinner shown here is dismissed at the start
                                        // of the 4000 message the thread sends back.
                                        LoadingDialog.show(OtherManagement.this, DialogType.networkLoading);
                                        new Thread() {

                                            public void run() {
                                                APIResult apiResult = new APIResult();
                                                // The check works on a copy built from the stored
                                                // user info, with the Facebook ID cleared and the
                                                // typed password set in.
                                                SocialUserInfo socialUserInfo = new SocialUserInfo(User.getInfo());
                                                socialUserInfo.fbInfo.fbID = "";
                                                socialUserInfo.emailInfo.password = password;
                                                // Fails with no network call if there is no stored
                                                // email username, because of short-circuit
                                                // evaluation; otherwise the login must return
                                                // Status.Success and result ID "2000" to count as
                                                // correct.
                                                if (socialUserInfo.emailInfo.username == null || socialUserInfo.emailInfo.username.length() <= 0 || API.checkLogin(socialUserInfo, User.getDeviceToken(), apiResult) != Status.Success || !apiResult.resultID.equals("2000")) {
                                                    // Results go back through the handler because this
                                                    // is a worker thread and the handler touches views
                                                    // and dialogs.
                                                    android.os.Message message = new android.os.Message();
                                                    message.what = 4000;
                                                    message.arg1 = 0;
                                                    message.obj = di;
                                                    processhandler.sendMessage(message);
                                                    return;
                                                }
                                                android.os.Message message = new android.os.Message();
                                                message.what = 4000;
                                                // arg1 carries the verdict, 1 for a correct password
                                                // and 0 otherwise; obj is the password dialog so the
                                                // handler can dismiss it.
                                                message.arg1 = 1;
                                                message.obj = di;
                                                processhandler.sendMessage(message);
                                            }

                                        }.start();

                                    }
                                }
                            }


                        });
                        dialog.setNegativeButton(getString(R.string.button_cancel), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelParentalCheckboxClick(dialog);
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
        showMyActionBtnCheckbox = (CheckBox) findViewById(R.id.show_myactionbtn_checkbox);
        if (MyActionButton.shouldDisplayActionBtn()) {
            showMyActionBtnCheckbox.setChecked(true);
        } else {
            showMyActionBtnCheckbox.setChecked(false);
        }
        showMyActionBtnCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MyActionButton.setActionBtnShouldShow(OtherManagement.this, b);
            }
        });

        if (Build.VERSION.SDK_INT >= 17) {
            LinearLayout storage_section = (LinearLayout) findViewById(R.id.storage_section);
            storage_section.setVisibility(View.GONE);
        }

    }

    /**
     * Undoes a parental-control click the user did not confirm. If the box is now checked it is
     * unchecked and level 0 is stored, otherwise it is re-checked and parentControlLevel is
     * stored. The tag is set before setChecked so the listener skips the callback that setChecked
     * fires.
     */
    public void cancelParentalCheckboxClick(DialogInterface dialog) {
        // If a change made by code is still pending, only the tag is cleared and the dialog stays
        // open.
        if (parentalControlCheckbox.getTag() != null && parentalControlCheckbox.getTag().equals("IGNORE")) {
            parentalControlCheckbox.setTag("");
            return;
        } else {
            if (parentalControlCheckbox.isChecked()) {
                parentalControlCheckbox.setTag("IGNORE");
                parentalControlCheckbox.setChecked(false);
                User.setParentControl(0, OtherManagement.this);
            } else {
                parentalControlCheckbox.setTag("IGNORE");
                parentalControlCheckbox.setChecked(true);
                User.setParentControl(parentControlLevel, OtherManagement.this);
            }
        }
        // Reached only on the revert path, since the "IGNORE" branch returns early.
        dialog.dismiss();
    }

    /**
     * Moves the stored data to path: after confirmation it switches the storage setting, copies
     * the old base directory into the new one on a worker thread, then deletes the old one and
     * closes the screen. An unwritable path returns silently with no dialog.
     */
    public void copyData(final String path) {
        File file = new File(path);
        if (!file.canWrite()) {
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(OtherManagement.this);
        builder.setTitle(R.string.storage);
        builder.setMessage(R.string.storage_copy_detail);
        builder.setPositiveButton(getString(R.string.button_ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dAlert, int arg1) {
                // Both old values are captured before setSDDir runs, because after it
                // Device.baseDir() already names the new location and the old one could not be
                // recovered.
                final String oldRealPath = Device.baseDir();
                final String oldPath = Device.sdDir();
                // set new path
                storagePath.setText(path);
                Env.setStoragePath(OtherManagement.this, path);
                Device.setSDDir(path);


                LoadingDialog.show(OtherManagement.this, LoadingDialog.DialogType.localLoading);

                new Thread() {
                    public void run() {
                        try {

                            // The target is Device.baseDir() read after setSDDir, so data goes
                            // from the old base directory to the one under the new SD directory.
                            Device.copyDirectoryOneLocationToAnotherLocation(new File(oldRealPath), new File(Device.baseDir()));
                            // Deleting the old copy runs on its own thread, so the 2000 below is
                            // sent without waiting for it to finish.
                            new Thread() {
                                public void run() {
                                    Env.deleteDirectory(new File(oldRealPath));
                                }
                            }.start();
                        } catch (Exception e) {
                            Log.e(Constants.logTag, classTag + " : " + e.getMessage(), e);
                            // On failure the old directory is kept and used again, and the
                            // activity stays open.
                            Env.setStoragePath(OtherManagement.this, oldPath);
                            Device.setSDDir(oldPath);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    storagePath.setText(oldPath);
                                    LoadingDialog.dismiss(DialogType.localLoading);
                                    Toast.makeText(OtherManagement.this, R.string.error_general, Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        // Only reached after a successful copy; 2000 dismisses the local spinner
                        // and finishes the activity.
                        processhandler.sendEmptyMessage(2000);
                    }
                }.start();


            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dAlert, int arg1) {
                dAlert.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Switches storage to path without copying: the old base directory is deleted and the app is
     * restarted, so it starts fresh at the new location. An unwritable path returns silently.
     */
    public void importDir(final String path) {
        File file = new File(path);
        if (!file.canWrite()) {
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(OtherManagement.this);

        builder.setTitle(R.string.storage);
        builder.setMessage(R.string.storage_change_detail);
        builder.setPositiveButton(getString(R.string.button_ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dAlert, int arg1) {
                // Captured before setSDDir so the delete below targets the old base directory
                // rather than the new one.
                final String oldRealPath = Device.baseDir();
                // set new path
                storagePath.setText(path);
                Env.setStoragePath(OtherManagement.this, path);
                Device.setSDDir(path);

                LoadingDialog.show(OtherManagement.this, LoadingDialog.DialogType.localLoading);
                new Thread() {
                    public void run() {
                        try {
                            // An exception here is only logged; the new path stays in place.
                            Env.deleteDirectory(new File(oldRealPath));
                        } catch (Exception e) {
                            Log.e(Constants.logTag, classTag + " : " + e.getMessage(), e);
                            return;
                        }

                    }
                }.start();
                // Both messages are queued right after the delete thread starts: 2000 closes this
                // screen, then 3000 resets "lastImport" and restarts the process.
                processhandler.sendEmptyMessage(2000);
                processhandler.sendEmptyMessage(3000);
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dAlert, int arg1) {
                dAlert.dismiss();
            }
        });
        builder.show();


    }


    /**
     * Each of these four button handlers asks for confirmation under its own process code; for
     * example clearCache passes 1000, which the handler runs as "clear cache, then close after one
     * second".
     */
    public void clearCache(View v) {
        askForConfirm(1000, R.string.cache_management_title, R.string.cache_management_clear_cache, DialogType.localLoading);
    }

    public void removeAllBook(View v) {
        askForConfirm(1001, R.string.cache_management_title, R.string.cache_management_remove_all_book, DialogType.localLoading);
    }

    public void emptyCloudBook(View v) {
        askForConfirm(1002, R.string.menu_cloudbooks, R.string.cloud_management_remove_all_cloudbook, DialogType.networkLoading);
    }

    public void resetTutorial(View v) {
        askForConfirm(1003, R.string.cache_management_title, R.string.cache_management_reset_tutorial, DialogType.localLoading);
    }

    /**
     * Shows a confirm dialog whose text is management_confirm with its "xxx" placeholder replaced
     * by the message string. On OK it shows the chosen spinner and posts processID 500 ms later;
     * the handler runs the task and in most cases dismisses that spinner.
     */
    public void askForConfirm(final int processID, int titleID, int messageID, final DialogType dialogType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(OtherManagement.this);
        alert.setTitle(titleID);
        String confirmation = getString(R.string.management_confirm).replace("xxx", getString(messageID));
        alert.setMessage(confirmation);
        alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadingDialog.show(OtherManagement.this, dialogType);
                // The spinner type must match what the handler dismisses: 1002 uses the network
                // spinner, which its 2001 dismisses, and the others use the local one.
                processhandler.sendEmptyMessageDelayed(processID, 500);
            }
        });
        alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Built with the no-argument Handler constructor on the thread creating the activity, so it
     * runs on the main looper and every case may touch views and finish the activity.
     */
    Handler processhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message first dismisses the network spinner, including the one shown for the
            // password check and for 1002. The local spinner stays up until a 2000 arrives, or
            // until the tutorial reset (1003) is done.
            LoadingDialog.dismiss(DialogType.networkLoading);
            switch (msg.what) {
                case 1000:  // clear cache
                {
                    // Each task case calls forceReloadActivity before doing its work.
                    forceReloadActivity();
                    Env.clearAllCache();
                    // The one-second delay before 2000 leaves the screen open briefly before it
                    // closes.
                    processhandler.sendEmptyMessageDelayed(2000, 1000);
                }
                break;
                case 1001: // remove all downloaded books
                {
                    // While a download runs, no books are removed; the user sees a toast and the
                    // screen still closes through 2000.
                    if (DownloadService.isDownloading()) {
                        Toast.makeText(OtherManagement.this, R.string.downloading_wait, Toast.LENGTH_LONG).show();
                        processhandler.sendEmptyMessageDelayed(2000, 1000);
                    } else {

                        forceReloadActivity();

                        // Database entries are removed on the UI thread, while the slower file
                        // deletion in the book directory runs on a worker thread that sends 2000
                        // when done.
                        DB.removeALLBookAndFolder(OtherManagement.this);
                        final File bookDirectory = new File(Device.bookDir());
                        new Thread() {
                            public void run() {
                                Env.clearFileInDirectory(bookDirectory);
                                processhandler.sendEmptyMessageDelayed(2000, 1000);
                            }
                        }.start();
                    }
                }
                break;
                case 1002:
                    forceReloadActivity();
                    new Thread() {
                        public void run() {
                            // The delete runs off the UI thread, and 2001 closes the screen and
                            // dismisses the network spinner that askForConfirm showed for this
                            // code.
                            API.deleteAllCloudBook();
                            processhandler.sendEmptyMessageDelayed(2001, 1000);
                        }
                    }.start();
                    break;
                // Resets both tutorial managers and leaves the activity open; it dismisses its own
                // local spinner since no 2000 follows.
                case 1003:
                    forceReloadActivity();
                    TutorialManagerFullScreen.sharedInstance().resetTutorial(OtherManagement.this);
                    TutorialManager.resetAllTutorial();
                    LoadingDialog.dismiss(DialogType.localLoading);
                    break;
                case 2000:
                    LoadingDialog.dismiss(DialogType.localLoading);
                    OtherManagement.this.finish();
                    break;
                case 2001:
                    LoadingDialog.dismiss(DialogType.networkLoading);
                    OtherManagement.this.finish();
                    break;
                case 3000:
                    // Resets "lastImport" to 0 and saves it at once with commit(), since the
                    // process is killed a few lines later.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OtherManagement.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("lastImport", 0);
                    editor.commit();

                    // Schedules the app's launch activity one second ahead through AlarmManager,
                    // then kills the current process, so the app comes back up with the new
                    // storage directory.
                    Intent intentKK = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    intentKK.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentKK.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(OtherManagement.this, 0, intentKK, 0));
                    android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                    break;
                case 4000: {
                    // A correct password stores the box's current state as the level (checked
                    // gives parentControlLevel, unchecked gives 0), closes the password dialog
                    // and, 500 ms later, runs the 1000 cache-clear path, which closes the screen.
                    boolean checkPasswordCorrect = (msg.arg1 != 0);
                    DialogInterface di = (DialogInterface) msg.obj;
                    if (checkPasswordCorrect) {
                        if (parentalControlCheckbox.isChecked()) {

                            User.setParentControl(parentControlLevel, OtherManagement.this);
                        } else {
                            User.setParentControl(0, OtherManagement.this);
                        }
                        di.dismiss();
                        processhandler.sendEmptyMessageDelayed(1000, 500);

                    } else {
                        // A wrong or empty password reverts the checkbox with the "IGNORE" tag, so
                        // the listener does not ask again, and stores the level that matches the
                        // reverted state.
                        Toast.makeText(OtherManagement.this, R.string.account_wrong_password, Toast.LENGTH_SHORT).show();

                        if (parentalControlCheckbox.isChecked()) {
                            parentalControlCheckbox.setTag("IGNORE");
                            parentalControlCheckbox.setChecked(false);
                            User.setParentControl(0, OtherManagement.this);
                        } else {
                            parentalControlCheckbox.setTag("IGNORE");
                            parentalControlCheckbox.setChecked(true);
                            User.setParentControl(parentControlLevel, OtherManagement.this);
                        }
                    }
                    // Repeats the network-spinner dismissal done at the top of handleMessage.
                    LoadingDialog.dismiss(DialogType.networkLoading);
                }
                break;
            }
        }
    };

}
