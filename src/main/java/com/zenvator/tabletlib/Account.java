/*
 * Drives one account screen through five states (logged in, logged out, login, register, forgotten
 * password). updateView reshapes the shared form for the current state. login checks the input,
 * then runs the matching User call on a worker thread. Results come back as numbered messages to
 * Handlers on the main thread: toastMsg takes the x001 success codes, dialogMsg the x002 failure
 * codes, and logoutPasswordMsg runs logout. The state field is written by both the UI and worker
 * threads, and a static timestamp drops submit taps that come within three seconds of the previous
 * one.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.AdvertisementManager;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Account extends BaseActivity {

    private static final String classTag = "Account";
    /**
     * Static, so shared across instances; login() compares against it to drop taps within 3000 ms.
     * For example, taps at 0 ms and 2500 ms run once, and a third tap at 3500 ms runs again. Code
     * that re-enters login() on purpose clears it to null first.
     */
    private static Date lastLoginClicked;
    public static final boolean usingSocial = true;

    /**
     * loggedin and loggedout mirror the User session, while login, register and forgetPW are form
     * modes that login() uses to pick which User call to run.
     */
    enum AccState {
        loggedin, loggedout, login, register, forgetPW
    }

    /**
     * Written on the main thread and also inside the worker threads started by login() and the
     * logout handler.
     */
    AccState state;
    TextView help;
    LinearLayout config;
    EditText username;
    EditText password;
    Button login;
    CheckBox mergeAccCB;
    /**
     * Set from the terms dialog checkbox when the user agrees, and passed to User.register.
     */
    boolean isOptin = true;
    /**
     * When false, the cancel button is hidden and back does nothing, except from the forgetPW
     * form.
     */
    boolean cancelable = true;
    /**
     * 0 or 1, taken from the merge checkbox when the logged-out form is submitted, and sent to
     * User.login as a string.
     */
    int mergeAcc = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this, false);
        if (Constants.keepLog) {
            Log.v(Constants.logTag, "Account: onCreate()");
        }
        setContentView(R.layout.account);

        help = (TextView) findViewById(R.id.account_help);
        username = (EditText) findViewById(R.id.account_username);
        password = (EditText) findViewById(R.id.account_password);
        config = (LinearLayout) findViewById(R.id.account_config);
        login = (Button) findViewById(R.id.account_login);
        mergeAccCB = (CheckBox) findViewById(R.id.mergeacc_checkbox);
        // Fields start empty; the loggedin branch of updateView then fills them from User.
        username.setText("");
        password.setText("");
        // The initial state follows User.emailLoggedin(), while onBackPressed uses
        // User.loggedin().
        if (User.emailLoggedin()) {
            state = AccState.loggedin;
        } else {
            state = AccState.loggedout;
        }
        // Both flags hide the same separator, so it disappears if either the register link or the
        // forgot-password link is turned off.
        if (Constants.CAN_REGISTER == false) {
            TextView register = (TextView) findViewById(R.id.account_register);
            TextView seperate = (TextView) findViewById(R.id.account_seperator1);
            register.setVisibility(View.GONE);
            seperate.setVisibility(View.GONE);
        }
        if (Constants.CAN_FORGGET_PASSWORD == false) {
            TextView forgetPW = (TextView) findViewById(R.id.account_forgetPW);
            TextView seperate = (TextView) findViewById(R.id.account_seperator1);
            forgetPW.setVisibility(View.GONE);
            seperate.setVisibility(View.GONE);
        }
        // For "Cellular" users the login button is hidden, so the form has no submit button, and
        // the password hint shows a locked message.
        if (User.getUserType().equals("Cellular")) {
            login.setVisibility(View.GONE);
            password.setHint(R.string.account_mobile_locked);
        } else {
            password.setHint(R.string.account_password);
        }

        updateView();

        // With LOGOUT_ACTION set, login(null) runs the action for the current state: a logout when
        // logged in, since updateView filled the username, or a no-username toast when logged out.
        // A 5002 message then shows the relogin text under the email title.
        if (getIntent().getBooleanExtra("LOGOUT_ACTION", false)) {
            login(null);
            Message msg = new Message();
            msg.what = 5002;
            msg.obj = getString(R.string.account_user_relogin);
            dialogMsg.sendMessage(msg);
        }

        // Taps outside the activity window do not finish it.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the NO_CANCEL extra sets the cancel button and back-key
        // behaviour each time the screen comes to the front.
        setCancable(!getIntent().getBooleanExtra("NO_CANCEL", false));
    }

    @Override
    public void onBackPressed() {
        // Back from the forgot-password form returns to the plain form instead of leaving. State
        // goes back to loggedin or loggedout, and the password field and merge checkbox that the
        // forgetPW branch hid are shown again.
        if (state == AccState.forgetPW) {
            if (User.loggedin()) {
                state = AccState.loggedin;
            } else {
                state = AccState.loggedout;
            }
            password.setVisibility(View.VISIBLE);
            mergeAccCB.setVisibility(View.VISIBLE);
            updateView();
            return;
        } else if (cancelable) {
            super.onBackPressed();
        }
    }

    private void setCancable(boolean b) {
        cancelable = b;
        Button cancel = (Button) findViewById(R.id.account_cancel);
        if (b) {
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the current state to the shared views. Each branch sets only the views it changes;
     * for example, the password field hidden by forgetPW is shown again by onBackPressed, not
     * here. The register branch leaves the form alone and opens a terms dialog.
     */
    void updateView() {
        switch (state) {
        case loggedin:
            setTitle(getString(R.string.title_account) + " " + getString(R.string.account_user));
            config.setVisibility(View.INVISIBLE);
            help.setVisibility(View.INVISIBLE);
            username.setEnabled(false);
            password.setEnabled(false);
            login.setText(R.string.button_logout);
            // When logged in, the saved username and password are shown in disabled fields, and
            // the button becomes logout.
            username.setText(User.getUsername());
            password.setText(User.getPassword());
            mergeAccCB.setVisibility(View.GONE);
            break;
        case loggedout:
            if (Constants.CAN_REGISTER) {
                setTitle(getString(R.string.title_account) + " " + getString(R.string.account_guest));
            } else {
                setTitle(getString(R.string.title_account));
            }
            // Force-login mode replaces the title and removes the cancel option.
            if (Constants.USE_FORCE_LOGIN_MODE) {
                setTitle(getString(R.string.account_must_login_before_use));
                setCancable(false);
            }
            config.setVisibility(View.VISIBLE);
            help.setVisibility(View.INVISIBLE);
            username.setEnabled(true);
            password.setEnabled(true);
            login.setText(R.string.button_login);
            break;
        case register:
            // Show alert dialog for register.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ACCOUNT_REGISTER_T_and_C_CONTENT_TITLE);

            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.pravicy_terms, null);
            final WebView webView = (WebView) view.findViewById(R.id.terms_webview);
            final TextView loadingText = (TextView) view.findViewById(R.id.terms_loadingText);
            final CheckBox optIn = (CheckBox) view.findViewById(R.id.terms_checkbox);

            // loadingText is hidden once the page finishes loading, and the Agree handler uses its
            // visibility to tell whether the terms were shown.
            webView.loadUrl(Constants.baseTerms);
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    loadingText.setVisibility(View.GONE);
                }
            };
            webView.setWebViewClient(webViewClient);
            builder.setView(view);

            // Cancel restores the state but does not redraw, since the form was not changed before
            // the dialog opened.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (User.emailLoggedin()) {
                        state = AccState.loggedin;
                    } else {
                        state = AccState.loggedout;
                    }
                }
            });
            builder.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If the page has not finished loading, updateView runs again with state still
                    // register, which reopens the dialog.
                    if (loadingText.getVisibility() == View.GONE) {
                        setTitle(getString(R.string.account_register));
                        config.setVisibility(View.INVISIBLE);
                        help.setVisibility(View.INVISIBLE);
                        username.setHint(R.string.account_mail);
                        login.setText(R.string.button_register);
                        // The opt-in choice is kept for the User.register call made by the next
                        // submit.
                        isOptin = optIn.isChecked();
                    } else {
                        updateView();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            break;
        case forgetPW:
            setTitle(getString(R.string.account_forgetpw));
            config.setVisibility(View.INVISIBLE);
            help.setVisibility(View.INVISIBLE);
            username.setHint(R.string.account_mail);
            // Only the email is needed, so the password field is hidden until onBackPressed shows
            // it again.
            password.setVisibility(View.GONE);
            login.setText(R.string.button_ok);
            mergeAccCB.setVisibility(View.GONE);
            break;
        default:
            break;
        }

    }

    /**
     * Shows a result dialog for 1002 (login), 2002 (logout), 3002 (register), 4002 (forgot
     * password) and 5002 (relogin notice), dismissing the loading spinner first. The text is
     * msg.obj if it is non-empty, else User.getErrMsg(), else the generic network error. Codes
     * below 5000 get the error title and 5002 gets the email title.
     */
    Handler dialogMsg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
            String err = "";
            switch (msg.what) {
            case 1002:
                // A failed login also clears the password, then falls through to the shared
                // message handling.
                password.setText("");
            case 2002:
            case 3002:
            case 4002:
            case 5002:
                if (msg.obj != null && ((String) msg.obj).length() > 0) {
                    err = (String) msg.obj;
                } else {
                    err = User.getErrMsg();
                }
                if (err == null || err.length() <= 0) {
                    err = getString(R.string.error_network);
                }
                break;
            default:
                break;
            }
            // Skips the dialog when the activity is closing, since a dialog needs a live window.
            if (isFinishing())
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(Account.this);
            if (msg.what < 5000) {
                builder.setTitle(R.string.error_header);
            } else {
                builder.setTitle(R.string.account_email_title);
            }
            builder.setMessage(err);
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };
    /**
     * 1000 asks for the account password before logging out (parental control); 1001 performs the
     * logout on a worker thread.
     */
    Handler logoutPasswordMsg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1000: {
                LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
                if (isFinishing())
                    return;
                final EditText input = new EditText(Account.this);
                input.setHint(R.string.account_password);
                input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                AlertDialog.Builder builder = new AlertDialog.Builder(Account.this);
                builder.setTitle(R.string.button_logout);
                builder.setMessage(R.string.account_logout_password);
                builder.setView(input);
                builder.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is trimmed, then compared with User.getPassword(). A match posts
                        // 1001, a mismatch shows a toast, and an empty entry does nothing.
                        String pw = input.getText().toString().trim();
                        if (pw == null || pw.length() <= 0) {
                            return;
                        } else if (User.getPassword().equals(pw)) {
                            logoutPasswordMsg.sendEmptyMessage(1001);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(Account.this, R.string.account_wrong_password, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
                break;
            // After a successful logout, state becomes loggedout, the session is saved and
            // channels are reinitialised. toastMsg then redraws the form (2001), reloads content
            // (5001) and runs the usage alert 500 ms later (6001), and
            // SocialAccount.shouldClearFBSession is set.
            case 1001: {
                LoadingDialog.show(Account.this, LoadingDialog.DialogType.networkLoading);
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, String> ret = new HashMap<String, String>();
                        if (User.logout()) {
                            state = AccState.loggedout;
                            User.saveToLocal(Account.this);
                            Env.initChannel(true);

                            toastMsg.sendEmptyMessage(2001);
                            toastMsg.sendEmptyMessage(5001);
                            toastMsg.sendEmptyMessageDelayed(6001, 500);

                            SocialAccount.shouldClearFBSession = true;
                            updateHandler.sendEmptyMessage(1001);
                        } else {
                            Message msg = new Message();
                            msg.what = 2002;
                            // ret is not filled in this path, so obj is "" and dialogMsg falls
                            // back to User.getErrMsg().
                            msg.obj = ret.get("RESULT") == null ? "" : ret.get("RESULT");
                            dialogMsg.sendMessage(msg);
                        }
                    }
                }.start();
            }
                break;
            }
        }
    };
    /**
     * Success handling on the main thread: 1001 login, 2001 logout, 3001 register, 4001 password
     * sent. 5001 and 6001 are follow-ups posted after login or logout.
     */
    Handler toastMsg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
            switch (msg.what) {
            case 1001:
                Toast.makeText(Account.this, R.string.account_loggedin, Toast.LENGTH_SHORT).show();
                // Login and a sent password email close the screen, while logout keeps it open on
                // the logged-out form.
                finish();
                break;
            case 2001:
                Toast.makeText(Account.this, R.string.account_loggedout, Toast.LENGTH_SHORT).show();
                username.setText("");
                password.setText("");
                updateView();
                break;
            case 3001:
                Toast.makeText(Account.this, R.string.account_registered, Toast.LENGTH_SHORT).show();
                updateView();
                // State is loggedout after registering, so clearing the debounce and calling
                // login(null) signs in at once with the fields just typed, through the
                // loggedout-to-login step.
                lastLoginClicked = null;
                login(null);
                break;
            case 4001:
                Toast.makeText(Account.this, R.string.account_pw_sent, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 5001:
                // Marks activities for reload, clears the cache and reloads the banner list, so
                // shown content follows the new account.
                BaseActivity.forceReloadActivity();
                Env.clearAllCache(true);
                AdvertisementManager.getInstance().loadBannerList(null);
                break;
            case 6001:
                User.tryAlertUsage(Account.this);
                break;
            }
        }
    };
    /**
     * After login or logout (what 1001), writes false to AUTO_SELECTED_BASIC_CHANNEL_MODE in that
     * preferences file, opened with mode 0 (private). commit() writes synchronously.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                SharedPreferences settings = getSharedPreferences(Env.BASCI_CHANNELMODE_CONFIG, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(Env.AUTO_SELECTED_BASIC_CHANNEL_MODE, false);
                editor.commit();
            }
        }
    };

    @Override
    public void help(View v) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, "Account: help");
        }
        Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Bound to the register and forgot-password links; any other view id leaves state as it is and
     * just redraws.
     */
    public void changeState(View v) {
        int id = v.getId();
        if (id == R.id.account_register) {
            state = AccState.register;
        } else if (id == R.id.account_forgetPW) {
            state = AccState.forgetPW;
        }
        updateView();
    }

    /**
     * Submit handler whose action depends on state. Checks run in order: debounce, network,
     * username, then password. A logged-out submit is turned into the login state and re-entered;
     * every other state runs its User call on a worker thread that reports back through the
     * handlers.
     */
    public void login(View view) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, "Account: action() - " + state);
        }

        if (lastLoginClicked != null) {
            long interval = new Date().getTime() - lastLoginClicked.getTime();
            if (interval <= 3000)
                return;
        }
        // The time is recorded before validation, so a tap rejected for missing input also blocks
        // taps for the next 3 s.
        lastLoginClicked = new Date();

        CheckBox mergeAccCB = (CheckBox) this.findViewById(R.id.mergeacc_checkbox);
        // Env.shouldMergeAccount is updated on every tap that passes the debounce, even when the
        // tap is then rejected.
        Env.shouldMergeAccount = mergeAccCB.isChecked();

        if (!Device.isOnline(this)) {
            Toast.makeText(this, getString(R.string.network_nonetwork), Toast.LENGTH_LONG).show();
            return;
        } else if (username.getText().toString().length() == 0) {
            Toast.makeText(this, getString(R.string.account_no_username), Toast.LENGTH_SHORT).show();
            username.requestFocus();
            return;
        }

        int pwLen = password.getText().toString().length();
        // A password is required unless the user is email-logged-in or in forgetPW; register needs
        // one too.
        if (!User.emailLoggedin() && pwLen < 1 && state != AccState.forgetPW) {
            Toast.makeText(this, getString(R.string.account_no_password), Toast.LENGTH_SHORT).show();
            password.requestFocus();
            return;
        } else {
            // Submitting from loggedout switches to login and re-enters with the debounce cleared,
            // so the nested call is not dropped as a double tap.
            if (state == AccState.loggedout) {
                mergeAcc = Env.shouldMergeAccount ? 1 : 0;
                state = AccState.login;
                lastLoginClicked = null;
                login(null);
                return;
            }
            LoadingDialog.show(this, LoadingDialog.DialogType.networkLoading);
            new Thread() {
                @Override
                public void run() {
                    // state is read when the worker thread runs; results go back only through
                    // Handlers created with the activity, so UI work happens on the main thread.
                    switch (state) {
                    case loggedin:
                        if (User.isParentControl()) {
                            // Parental control: ask for the password before logging out.
                            logoutPasswordMsg.sendEmptyMessage(1000);
                        } else {
                            logoutPasswordMsg.sendEmptyMessage(1001);
                        }
                        break;
                    case login:
                        // User.login fills ret, and its RESULT entry becomes the error text for
                        // code 1002.
                        Map<String, String> ret = new HashMap<String, String>();
                        if (User.login(username.getText().toString(), password.getText().toString(), String
                                .valueOf(mergeAcc), ret)) {
                            state = AccState.loggedin;
                            User.saveToLocal(Account.this);
                            Env.initChannel(true);
                            toastMsg.sendEmptyMessage(1001);
                            toastMsg.sendEmptyMessage(5001);
                            updateHandler.sendEmptyMessage(1001);
                        } else {
                            state = AccState.loggedout;
                            Message msg = new Message();
                            msg.what = 1002;
                            msg.obj = ret.get("RESULT") == null ? "" : ret.get("RESULT");
                            dialogMsg.sendMessage(msg);
                        }
                        break;
                    case register:
                        if (User.register(username.getText().toString(), password.getText().toString(), isOptin)) {
                            // Registration returns to loggedout; toastMsg 3001 then logs in
                            // automatically.
                            state = AccState.loggedout;
                            toastMsg.sendEmptyMessage(3001);
                        } else {
                            dialogMsg.sendEmptyMessage(3002);
                        }
                        break;
                    case forgetPW:
                        if (User.forgetPW(username.getText().toString())) {
                            toastMsg.sendEmptyMessage(4001);
                        } else {
                            dialogMsg.sendEmptyMessage(4002);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }.start();
        }
    }

    /**
     * Bound to the cancel button, which setCancable hides when cancelling is not allowed.
     */
    public void cancel(View v) {
        finish();
    }

}
