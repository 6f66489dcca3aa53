/*
 * Holds the current region in a static field and lets the user change it through a dialog of four
 * radio buttons. initRegionSelector loads the saved choice from private shared preferences and
 * maps ALL and OTHERS to HK. popupRegionSelector calls it and shows the dialog; on confirm it
 * saves the pick and marks it as user-selected. When the pick differs from the region held before
 * the dialog, the user is asked to restart, and confirming schedules a relaunch one second later
 * and kills the process. getRegionString turns the region into a short lowercase code.
 */
package com.zenvator.utilities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.List;

public class RegionSelector {
    public static final String ALL_REGION = "ALL_REGION";
    /**
     * Holds ALL_REGION until initRegionSelector runs.
     */
    public static String region = ALL_REGION;
    public static final String DEFAULT_REGION = ALL_REGION;
    public static final String HK_REGION = "HK_REGION";
    public static final String TW_REGION = "TW_REGION";
    public static final String OTHERS_REGION = "OTHERS_REGION";

    // Share preference configuration
    private static final String RegionSelector_Config = "RegionSelector_Config";
    private static final String IS_USER_SELECTED = "IS_USER_SELECTED";
    private static final String USER_SELECTED_REGION = "USER_SELECTED_REGION";

    // Region Change Callback
    public static List<RegionSelectorCallback> selectorCallbackList = null;

    public interface RegionSelectorCallback {
        public void regionChanged(String newRegion);
    }


    /**
     * Bundles the dialog, its buttons and the context so the confirm listener can reach them
     * through the button's tag.
     */
    public static class RegionPopup {
        public Dialog dialog;
        public RadioButton checkboxALL;
        public RadioButton checkboxHK;
        public RadioButton checkboxTW;
        public RadioButton checkboxOTHERS;
        public Button confirmBtn;
        public Context context;
    }

    /**
     * Unknown values fall back to "all", the same code as ALL_REGION.
     */
    public static String getRegionString() {
        if (region.equals(ALL_REGION)) {
            return "all";
        } else if (region.equals(HK_REGION)) {
            return "hk";
        } else if (region.equals(TW_REGION)) {
            return "tw";
        } else if (region.equals(OTHERS_REGION)) {
            return "others";
        } else {
            return "all"; //default
        }
    }

    public static String getRegion() {
        return region;
    }

    public static void initRegionSelector(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RegionSelector_Config, Context.MODE_PRIVATE);
        region = prefs.getString(USER_SELECTED_REGION, ALL_REGION);
        // Special handling for the ALL and OTHERS region
        if (region.equals(ALL_REGION) || region.equals(OTHERS_REGION)) {
            // A saved ALL or OTHERS, and the default when nothing is saved, both become HK, so
            // after this call region is HK, TW or some other stored string.
            region = HK_REGION;
        }
        // Creates the callback list once; later calls keep the listeners already added.
        if (selectorCallbackList == null) {
            selectorCallbackList = new ArrayList<RegionSelectorCallback>();
        }
    }

    public static void addRegionSelector(RegionSelectorCallback callback) {
        if (selectorCallbackList == null) {
            selectorCallbackList = new ArrayList<RegionSelectorCallback>();
        }
        selectorCallbackList.add(callback);
    }

    public static void removeRegionSelector(RegionSelectorCallback callback) {
        if (selectorCallbackList != null) {
            selectorCallbackList.remove(callback);
        }
    }

    /**
     * False until a confirm in the region dialog has saved a choice.
     */
    public static boolean isUserSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RegionSelector_Config, Context.MODE_PRIVATE);
        boolean isUserSelected = prefs.getBoolean(IS_USER_SELECTED, false);
        return isUserSelected;
    }

    public static void popupRegionSelector(final Context context,
                                           ActionLogger.Source source) {
        // Defaults to a cancelable dialog.
        popupRegionSelector(context, true,source);
    }

    public static void popupRegionSelector(final Context context,
                                           final boolean dialogCancellable,
                                           final ActionLogger.Source source) {
        // Does nothing when region selection is disabled in Constants.
        if (!Constants.ENABLE_REGION_SELECTION)
            return;

        // Reloads the region first, so the radio button checked below shows the mapped value: HK
        // when ALL or OTHERS was saved.
        initRegionSelector(context);
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.region_select);
        // Overridden by setCancelable(dialogCancellable) just before show.
        dialog.setCancelable(true);

        RadioButton checkboxALL = (RadioButton) dialog.findViewById(R.id.checkBox_all);
        RadioButton checkboxHK = (RadioButton) dialog.findViewById(R.id.checkBox_hk);
        RadioButton checkboxTW = (RadioButton) dialog.findViewById(R.id.checkBox_tw);
        RadioButton checkboxOTHERS = (RadioButton) dialog.findViewById(R.id.checkBox_others);
        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);

        if (region.equals(ALL_REGION)) {
            checkboxALL.setChecked(true);
        } else if (region.equals(HK_REGION)) {
            checkboxHK.setChecked(true);
        } else if (region.equals(TW_REGION)) {
            checkboxTW.setChecked(true);
        } else if (region.equals(OTHERS_REGION)) {
            checkboxOTHERS.setChecked(true);
        }

        RegionPopup rp = new RegionPopup();
        rp.context = context;
        rp.dialog = dialog;
        rp.checkboxALL = checkboxALL;
        rp.checkboxHK = checkboxHK;
        rp.checkboxTW = checkboxTW;
        rp.checkboxOTHERS = checkboxOTHERS;
        rp.confirmBtn = confirmBtn;

        checkboxALL.setTag(rp);
        checkboxHK.setTag(rp);
        checkboxTW.setTag(rp);
        checkboxOTHERS.setTag(rp);
        confirmBtn.setTag(rp);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Captured before the radio buttons are read, to decide below whether a restart is
                // needed.
                final String oldRegion = region;

                // Set new region
                RegionPopup rp = (RegionPopup) v.getTag();
                // If no button is checked, region keeps its old value.
                if (rp.checkboxALL.isChecked())  {
                    region = ALL_REGION;
                } else if (rp.checkboxHK.isChecked()) {
                    region = HK_REGION;
                } else if (rp.checkboxTW.isChecked()) {
                    region = TW_REGION;
                } else if (rp.checkboxOTHERS.isChecked()) {
                    region = OTHERS_REGION;
                }

                // Save into shared preference
                SharedPreferences prefs = rp.context.getSharedPreferences(RegionSelector_Config, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(USER_SELECTED_REGION, region);
                editor.putBoolean(IS_USER_SELECTED, true);
                // commit writes synchronously, so the choice is stored before the process may be
                // killed.
                editor.commit();

                // Example: ALL was saved and initRegionSelector turned it into HK; the user then
                // confirms ALL. oldRegion HK differs from ALL, so the restart prompt appears even
                // though ALL was already stored.
                if (!oldRegion.equals(region)) {
                    new AlertDialog.Builder(context).setMessage(R.string.region_restart_app)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Restart app
                                    Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    int mPendingIntentId = 0;
                                    // Uses request code 0 and flags 0 for the launch intent.
                                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, 0);
                                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    // The relaunch alarm is set before the kill because nothing
                                    // runs in this process afterwards; RTC alarms do not wake the
                                    // device.
                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                    android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);

                                }
                            }).show();
                    // Logged only when the region changed and the dialog came from the action
                    // button; this runs right after the prompt is shown, before OK is pressed.
                    if (source == ActionLogger.Source.ACTION_BUTTON) {
                        ActionLogger.logActionBtnClickRegion(region, context);
                    }

                }

                // Destroy dialog
                rp.dialog.dismiss();
            }
        });

        // Applied last, so this is the cancelable setting that takes effect.
        dialog.setCancelable(dialogCancellable);
        dialog.show();
    }

    public static class RegionSelectorCheckboxRunnable implements Runnable {
        RegionPopup rp;
        public RegionSelectorCheckboxRunnable(RegionPopup voteDialog) {
            rp = voteDialog;
        }

        public void run() {
        }

    }
}
