/*
 * Runs a one-time setup: Google sign-in with the Drive file and app-folder scopes, then a question
 * about automatic backups, after which it starts BackupService2, opens BackupActivity2 and closes
 * itself. If prefs report setup as already done, it skips straight to that last step. The button
 * first tries a silent sign-in and opens the interactive sign-in only when that fails; its result
 * comes back through onActivityResult under request code 10.
 */
package com.ixravel.backup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ixravel.backup.client.BackupService2;
import com.ixravel.backup.client.BaseActivity2;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class BackupSetup extends BaseActivity2 {
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private boolean mResolvingError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_setup);
        // Within this class needsSetup is set to false only in finish(boolean), so once the dialog
        // is answered, later launches go straight to end().
        if (prefs.needsSetup()) {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(Scopes.DRIVE_FILE),
                                    new Scope(Scopes.DRIVE_APPFOLDER))

                            .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
            // Read back from the bundle written in onSaveInstanceState, so the flag survives a
            // configuration change.
            mResolvingError = savedInstanceState != null
                    && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

            // A silent sign-in that succeeds goes straight to the dialog; a failure opens the
            // sign-in screen for a result under the same request code 10 that onActivityResult
            // checks.
            findViewById(R.id.button1).setOnClickListener(view -> client.silentSignIn()
                    .addOnSuccessListener(googleSignInAccount -> doBackup())
                    .addOnFailureListener(e -> startActivityForResult(client.getSignInIntent(), 10)));
        } else {
            end();
        }

        getSupportActionBar().setTitle(R.string.cloud_backup);
        getSupportActionBar().setSubtitle(R.string.powered_by_google_drive);
    }

    /**
     * Completes the interactive path: a signed-in account leads to the same doBackup dialog as the
     * silent path, and a failure is only logged, leaving the screen open for another try.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        Log.d("backup setup", "Signed in as " + googleSignInAccount.getEmail());
                        doBackup();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("backup setup", "Unable to sign in.", e);
                    }
                });
    }

    private void doBackup() {
        // The dialog is skipped when the activity is already closing, so it is never attached to a
        // closing window.
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.automatically_backup_data_question)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes keeps backups on (disableBackups false), No turns them off, and
                            // dismissing the dialog counts as Yes.
                            finish(false);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish(true);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish(false);
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * The answer and the setup flag are saved before end(), so the next launch skips sign-in.
     */
    private void finish(boolean disableBackups) {
        prefs.isBackupDisabled(disableBackups);
        prefs.needsSetup(false);
        end();
    }

    private void end() {
        // The service and the backup screen are started before finish(), so the user lands on the
        // backup screen.
        startService(new Intent(this, BackupService2.class));
        startActivity(new Intent(this, BackupActivity2.class));

        finish();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries data is read; a cancelled sign-in leaves the
        // screen as it was.
        if (requestCode == 10 && resultCode == RESULT_OK && null != data) {
            handleSignInResult(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

}
