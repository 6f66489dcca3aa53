/*
 * Keeps the chosen language code in a static field that the rest of the app reads through
 * getLanguage. initLanguageSelector loads it from private preferences, or from the system locale
 * when nothing is stored; popupLanguageSelector reloads it, shows a single-choice list, stores the
 * pick and, on a change, offers a restart that schedules the launch activity and kills the
 * process.
 */
package com.zenvator.utilities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvator.tabletlib.R;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.Locale;

/**
 * Holds the app language (ZH_TW, ZH_HK, CN or EN) in static state, persists the user's choice in
 * shared preferences, and restarts the app when the choice changes. Modelled on RegionSelector.
 */
public class LanguageSelector {
    /**
     * Stays empty (the system locale is kept) until initLanguageSelector runs.
     */
    public static String language = "";

    /**
     * Index-aligned with LANGUAGE_NAMES: entry i is labelled by LANGUAGE_NAMES[i], and the
     * dialog's which indexes both.
     */
    private static final String[] LANGUAGES = {"ZH_HK", "ZH_TW", "CN", "EN"};
    private static final int[] LANGUAGE_NAMES = {R.string.language_zh_hk, R.string.language_zh_tw,
            R.string.language_cn, R.string.language_en};

    // Share preference configuration
    private static final String LanguageSelector_Config = "LanguageSelector_Config";
    private static final String USER_SELECTED_LANGUAGE = "USER_SELECTED_LANGUAGE";

    public static String getLanguage() {
        return language;
    }

    /**
     * Reads the stored choice; without one, the system locale picks the nearest language.
     */
    public static void initLanguageSelector(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LanguageSelector_Config, Context.MODE_PRIVATE);
        language = prefs.getString(USER_SELECTED_LANGUAGE, systemLanguage());
    }

    private static String systemLanguage() {
        Locale locale = Locale.getDefault();
        // Any non-Chinese locale maps to EN; e.g. zh_TW gives ZH_TW, zh_MO gives ZH_HK, and zh_CN
        // or plain zh gives CN.
        if (!locale.getLanguage().equals("zh"))
            return "EN";
        if (locale.getCountry().equals("TW"))
            return "ZH_TW";
        if (locale.getCountry().equals("HK") || locale.getCountry().equals("MO"))
            return "ZH_HK";
        return "CN";
    }

    public static void popupLanguageSelector(final Context context, final ActionLogger.Source source) {
        // Reloads from preferences first so the checked row matches the stored choice, not a stale
        // static value.
        initLanguageSelector(context);
        String[] names = new String[LANGUAGES.length];
        // Stays -1, so no row is checked, if language holds a code outside LANGUAGES.
        int checked = -1;
        for (int i = 0; i < LANGUAGES.length; i++) {
            names[i] = context.getString(LANGUAGE_NAMES[i]);
            if (LANGUAGES[i].equals(language))
                checked = i;
        }
        new AlertDialog.Builder(context).setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String oldLanguage = language;
                language = LANGUAGES[which];
                // commit writes synchronously, so the choice is on disk before the restart can
                // kill the process.
                context.getSharedPreferences(LanguageSelector_Config, Context.MODE_PRIVATE).edit()
                        .putString(USER_SELECTED_LANGUAGE, language).commit();
                // Only an actual change asks for a restart and logs the action.
                if (!oldLanguage.equals(language)) {
                    new AlertDialog.Builder(context).setMessage(R.string.language_restart_app)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    restartApp(context);
                                }
                            }).show();
                    // Only changes made from the action button are logged; other sources still
                    // store the choice and offer the restart but log nothing.
                    if (source == ActionLogger.Source.ACTION_BUTTON) {
                        ActionLogger.logActionBtnClickLanguage(language, context);
                    }
                }
            }
        }).show();
    }

    private static void restartApp(Context context) {
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 0 and no flags; the alarm fires one second later on wall-clock time, after
        // this process is gone.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mStartActivity, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        // Killing the process drops all in-memory state, including the static language; only the
        // stored choice survives.
        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
    }
}
