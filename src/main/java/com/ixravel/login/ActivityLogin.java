/*
 * Launch lock screen. On creation it converts the app's own lock setting into a lock-helper type,
 * drops an escape code that is a prefix of the lock code, and hosts a lock fragment that accepts
 * either the lock code or the escape code. Success either returns RESULT_OK to the caller or opens
 * Vault, flagging escape-code logins. The help button leads to a recovery flow that, when a
 * recovery email exists, posts the stored code to a recovery server in the background and toasts
 * the reply.
 */
package com.ixravel.login;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.R;
import com.ixravel.lockhelper.utils.BaseFragment;
import com.ixravel.lockhelper.utils.LockScreenFragmentGetter;
import com.ixravel.lockhelper.utils.LockScreenInterface;
import com.ixravel.lockhelper.utils.LockSettings;
import com.ixravel.util.ActivityLogoutNoTitle;
import com.ixravel.util.PrefManager;
import com.ixravel.utils.HttpUtils;
import com.ixravel.vault.Vault;

import java.io.IOException;
import java.net.URLEncoder;

public class ActivityLogin extends ActivityLogoutNoTitle implements LockScreenInterface {
    /**
     * Set from the shouldFinish extra when the caller wants a result instead of Vault being
     * opened.
     */
    boolean shouldFinish;
    /**
     * Index 0 is the lock code key and index 1 the escape code key; onSuccess relies on this
     * order.
     */
    String[] keys;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        Bundle extras = getIntent().getExtras();
        shouldFinish = extras != null && extras.getBoolean("shouldFinish");
        // A stored "pin" setting becomes the unlimited-digit PIN and anything else the password
        // type, and the update flag is then set to false.
        if (prefs.needsLockScreenUpdate()) {

            if (prefs.getLockType().equals("pin"))
                LockSettings.setupLockScreen(this, LOCK_PIN_UNLIMTED_NUMBERS);
            else
                LockSettings.setupLockScreen(this, LOCK_PASSWORD);
            prefs.needsLockScreenUpdate(false);

        }
        int type = LockSettings.getChosenLockType(this);

        // Only these three types get the escape code check; any exception during it is printed and
        // start-up continues.
        if (type == LOCK_PASSWORD || type == LOCK_PIN_UNLIMTED_NUMBERS || type == LOCK_PIN) {
            try {
                String codeLock = LockSettings.getLockCode(this, PrefManager.getCodeKeyForLockType(type));
                String codeEsc = LockSettings.getLockCode(this, PrefManager.getEscapeCodeKeyForLockType(type));
                // an escape code that is a prefix of the lock code is cleared
                if (codeLock != null && codeEsc != null) {
                    if (codeLock.startsWith(codeEsc)) {
                        LockSettings.setLockCode(this, PrefManager.getEscapeCodeKeyForLockType(type), null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both keys go to the fragment, which maps each stored code back to its key, so onSuccess
        // can tell which one was entered.
        keys = new String[]{PrefManager.getCodeKeyForLockType(type), PrefManager.getEscapeCodeKeyForLockType(type)};
        // The app's fingerprint setting is copied into the lock-helper preferences before the
        // fragment is built, because BaseFragment reads it from there when it is created.
        LockSettings.setShouldUseFingerprint(this, PrefManager.getInstance(this).shouldUseFingerprint());

        // The intent extras become the fragment's arguments, so a "type" or "setup" extra reaches
        // the fragment too; null extras leave only the keys.
        BaseFragment fr = LockScreenFragmentGetter.getLockScreenFragment(this, extras, keys);

        // No fragment exists for LOCK_NONE or unknown types, and the frame then stays empty;
        // commitNow attaches the fragment before onCreate returns.
        if (fr != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main, fr).commitNow();
        }
    }

    public void showForgotPinDialog() {
        // An empty recovery email means recovery is not set up.
        if (!prefs.getRecoveryEmail().equals("")) {
            sendRecoveryEmailConfirm();
        } else {
            recoveryNotSet();
        }
    }

    public void sendRecoveryEmailConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.message_passcode_recovery_dialog, prefs.getRecoveryEmail()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Email, lock type and code are read when OK is pressed, not when the dialog is
                // built; the type is sent as its number, for example "5" for the unlimited-digit
                // PIN.
                final String email = prefs.getRecoveryEmail();
                int type = LockSettings.getChosenLockType(ActivityLogin.this);
                final String passcode = prefs.getValueForKey(PrefManager.getCodeKeyForLockType(type));
                new SendPassword(email, passcode, String.valueOf(type)).execute(email, passcode);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void recoveryNotSet() {
        // The positive button, labelled cancel, only dismisses; the negative one opens a chooser
        // for the contact email intent.
        new AlertDialog.Builder(this).setMessage(R.string.activity_login_no_recovery_setup)
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.contact_us),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(Intent
                                .createChooser(prefs.getForgotPasswordEmailIntent(),
                                        getString(R.string.contact_us)));
                    }
                }).create().show();
    }

    @Override
    public void onSuccess(String storageKeyUsed) {

        // Both branches call finish, which takes the lock screen off the back stack.
        if (shouldFinish) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent in = new Intent(this, Vault.class);
            // All incoming extras are forwarded to Vault.
            in.putExtras(getIntent());
            // logging in with the escape code marks the session as caught
            if (storageKeyUsed != null && storageKeyUsed.equals(keys[1])) {
                in.putExtra("isCaught", true);
            }
            startActivity(in);
            finish();
        }
    }

    @Override
    public void onFailure() {

    }

    @Override
    public void onHelpClicked() {
        showForgotPinDialog();
    }

    /**
     * Runs the recovery request off the main thread: a toast before it starts, the network call in
     * doInBackground, and a toast with the reply or the failure text afterwards.
     */
    private class SendPassword extends AsyncTask<String, String, String> {
        // The recovery server's address is a setting, with the code's own address as its default.
        private final String RECOVERY_URL = System.getProperty("ixravel.recovery.url",
                "https://vault-recovery.example/apk/sendpassword.php");

        String email;
        String password;
        String type;

        SendPassword(String email, String password, String type) {
            super();
            this.email = email;
            this.password = password;
            this.type = type;
        }

        /**
         * String.valueOf turns a null value into the text "null" before it is encoded.
         */
        private String sendPassword(String type, String email, String password) throws IOException {
            // the code goes in the body of a POST, not in the address, where logs keep it
            String form = "type=" + URLEncoder.encode(String.valueOf(type), "UTF-8")
                    + "&email=" + URLEncoder.encode(String.valueOf(email), "UTF-8")
                    + "&pass=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            String message = HttpUtils.postStaticPage(RECOVERY_URL, form);
            // A null reply or one shorter than two characters, for example "" or "1", is replaced
            // by the failure message.
            if (message == null
                    || message.length() < 2) {
                message = getString(R.string.activity_login_send_password_failed);
            }
            return message;
        }

        @Override
        protected String doInBackground(String... params) {
            String message = "";
            try {
                message = sendPassword(this.type, this.email, this.password);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return message;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts.
            showToast(getString(R.string.activity_login_sending_recovery_email));
        }

        @Override
        protected void onPostExecute(String result) {
            showToast(result);
        }
    }
}
