/*
 * Settings screen activity, whose View-taking handlers match the signature used by layout click
 * attributes. Most handlers start another activity or open a selector popup. Redeeming a code asks
 * for input in a dialog, runs the blocking request on a RedeemThread, and passes the reply text
 * through the redeemDialog Handler, which shows a result dialog on the thread the Handler belongs
 * to. Feedback opens an email chooser and also sends the purchase log from a background thread.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.actionlogger.ActionLogger;

/**
 * Covers deprecated calls used here, such as the no-argument Handler constructor.
 */
@SuppressWarnings("deprecation")
public class Settings extends BaseActivity {

    /**
     * Prefix for the verbose log lines, which are written only when Constants.keepLog is set.
     */
    private static final String classTag = "Settings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this, false);
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": onCreate()");

        setContentView(R.layout.settings);

        // Show the Device Performance selector only up to API level 10
        TextView devicePerformanceToggleButton = (TextView) findViewById(R.id.device_performance_option);

        // The option is visible on API level 10 and below. From level 11 up it is GONE, so it
        // takes no layout space.
        if (Build.VERSION.SDK_INT <= 10) {
            devicePerformanceToggleButton.setVisibility(View.VISIBLE);
        } else {
            devicePerformanceToggleButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": onStart()");
    }

    /**
     * Each navigation handler opens its screen on top of this one, so Back returns here.
     */
    public void account(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": Account()");

        Intent intent = new Intent(this, SocialAccount.class);
        startActivity(intent);
    }

    public void collections(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": Account()");
        Intent intent = new Intent(this, Collections.class);
        startActivity(intent);
    }

    public void purchased(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": purchasedList()");

        Intent intent = new Intent(this, PurchasedBooks.class);
        startActivity(intent);
    }

    public void help(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": Help()");

        Intent intent = new Intent(this, Help.class);
        startActivity(intent);
    }

    public void devicePerformance(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": devicePerformance()");

        // The selector popup is given this activity as its context.
        DevicePerformanceSelector.popupDevicePerformanceSelector(this);
    }

    public void redeem(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": redeem()");

        // Only a social-logged-in user gets the input dialog. Anyone else gets a message dialog
        // through the same redeemDialog Handler.
        if (User.socialLoggedin()) {
            final EditText input = new EditText(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(input);
            builder.setTitle(R.string.menu_redeem);
            builder.setMessage(R.string.enter_redeem);
            builder.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Trimming makes whitespace-only input count as empty, so no request
                            // starts. The input dialog is dismissed in either case.
                            String redeemCode = input.getText().toString().trim();
                            if (redeemCode != null && redeemCode.length() > 0) {
                                // The RedeemThread subclass keeps the code in a field, so the
                                // anonymous run() reads it as this.redeemCode.
                                RedeemThread redeemThread = new RedeemThread(
                                        redeemCode) {
                                    @Override
                                    public void run() {
                                        // The request blocks on the network, which is why it runs
                                        // on this worker thread and not the UI thread.
                                        Enumeration.Status s = API.sendRedeemRequest(this.redeemCode);
                                        // On Success the dialog shows the server text held in
                                        // API.lastErrMsg. Any other status shows the generic
                                        // network error string.
                                        if (s == Enumeration.Status.Success) {
                                            Bundle b = new Bundle();
                                            Message m = new Message();
                                            b.putString("Message", API.lastErrMsg);
                                            m.setData(b);
                                            // sendMessage queues the bundle for redeemDialog, so
                                            // the dialog is built on the Handler's thread, not on
                                            // this worker.
                                            redeemDialog.sendMessage(m);
                                        } else {
                                            Bundle b = new Bundle();
                                            Message m = new Message();
                                            b.putString("Message",
                                                    getString(R.string.error_network));
                                            m.setData(b);
                                            redeemDialog.sendMessage(m);
                                        }
                                    }
                                };

                                // start() runs the overridden run() on a new thread.
                                redeemThread.start();
                            }
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
        else {
            // A not-logged-in user gets a fixed prompt through the same Message bundle key,
            // "Message", that handleMessage reads.
            Bundle b = new Bundle();
            Message m = new Message();
            b.putString("Message", "Please login before redeem");
            m.setData(b);
            redeemDialog.sendMessage(m);
        }
    }

    /**
     * Thread that only stores a redeem code. Its inherited run() does nothing, so every use must
     * override run().
     */
    class RedeemThread extends Thread {
        public RedeemThread(String redeemCode) {
            this.redeemCode = redeemCode;
        }

        String redeemCode;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, normally
     * the main thread, so handleMessage can show dialogs. The message text is taken from the
     * "Message" key of each message's data bundle.
     */
    Handler redeemDialog = new Handler() {
        @Override
        public void handleMessage(Message message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            builder.setTitle(getString(R.string.menu_redeem));
            Bundle b = message.getData();
            builder.setMessage(b.getString("Message"));
            builder.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }

    };

    public void region(View v) {
        // The region popup gets ActionLogger.Source.UNKNOWN as the source of this action.
        RegionSelector.popupRegionSelector(this, ActionLogger.Source.UNKNOWN);
    }

    /**
     * Send feedback
     */
    public void feedback(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": feedback()");
        String body = "";
        String address = Constants.email;
        // The body is parsed as HTML into styled text. The next line parses the plain text of that
        // result once more before it goes into the email.
        Spanned spannedHtmlEmail = Html.fromHtml(body + "");
        spannedHtmlEmail = Html.fromHtml(spannedHtmlEmail.toString());
        // ACTION_SENDTO with a mailto URI limits the choices to email apps. The address comes from
        // Constants.email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", address, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.about_24reader_feedback));
        emailIntent.putExtra(Intent.EXTRA_TEXT, spannedHtmlEmail);
        // The chooser shows every matching app each time, with the given title.
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
        /**
         * send billing log
         */

        new Thread() {
            @Override
            public void run() {
                // The purchase log is sent as soon as the chooser opens, whether or not the user
                // goes on to send the email. It runs on its own thread because the API call does
                // network work.
                API.sendPaymentLog(PurchaseSecurity.getInstance().getLogString());
            }
        }.start();

    }

    /**
     * Show about us
     */
    public void aboutUs(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": aboutUs()");
        Intent intent = new Intent(this, AboutUs.class);
        startActivity(intent);
    }

    /**
     * Cache management
     */
    public void cacheManagement(View v) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": cacheManagement()");

        Intent intent = new Intent(this, OtherManagement.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // The shared R.menu.menu resource supplies this screen's options. Returning true makes the
        // menu show.
        menuInflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
        int itemId = item.getItemId();
        // Only menu_exit does anything here. It starts the home screen in a new task, which puts
        // the app in the background but does not finish this activity. Every item, exit included,
        // is then passed to the superclass.
        if (itemId != R.id.menu_refresh && itemId == R.id.menu_exit) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }
}
