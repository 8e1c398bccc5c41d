/*
 * Checks a remote JSON description of the latest build at most once per interval, and offers a
 * download dialog when that build's version is higher than the running one. The constructor reads
 * the last check time from default shared preferences, starts a background task when the interval
 * has passed, and saves the current time straight away, before the task finishes. The task reads
 * the whole response and turns it into an UpdateObj with parseJson. Back on the main thread,
 * onPostExecute compares versions and calls showAlertDialog. A fetch or parse failure yields null,
 * so no dialog appears and the next check still waits a full interval.
 */
package com.ixravel.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {

    /**
     * 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms; the first factor is cast to long, so the product
     * is computed as a long.
     */
    public static final Long DEFAULT_UPDATE_INTERVAL = (long) 1000 * 60 * 60 * 24 * 3; // 3 days
    /**
     * Used for preferences, to build the dialog, and to start the download activity, so it must be
     * able to host a dialog when the task finishes.
     */
    Context ctx;
    private int currentVersionCode;
    private String updateCheckUrl;

    /**
     * @param intervalMillis after which we should do a check
     */
     public CheckUpdate(Context con,Long intervalMillis,int currentVersionCode,String updateCheckUrl) {
        super();
        this.ctx = con;
        this.currentVersionCode = currentVersionCode;
        this.updateCheckUrl = updateCheckUrl;
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(con);
        // The same key is written below; 0 means no check has been recorded yet.
        Long lastCheckPerformed = sp.getLong("lastUpdateChecked", 0);
        // The check runs only when more than intervalMillis has passed since the stored time. On
        // first run the stored value is 0, so it always runs. Example: with the 3-day default, a
        // launch one day later is skipped and a launch four days later checks.
        if((System.currentTimeMillis()-intervalMillis)>lastCheckPerformed){ // threshold crossed
            Check ch = new Check();
            ch.execute();
            // The timestamp is stored as soon as the task is queued, not when it succeeds.
            sp.edit().putLong("lastUpdateChecked", System.currentTimeMillis()).apply();
        }

    }


     /**
      * The title is set only when it is non-null. The positive button opens downloadLink with
      * ACTION_VIEW through a chooser, and both the negative button and cancelling only dismiss the
      * dialog.
      */
     private void showAlertDialog(final UpdateObj ob) {
        AlertDialog.Builder build = new AlertDialog.Builder(ctx);
        build.setMessage(ob.message); // set the message
        if (ob.title != null) build.setTitle(ob.title); // set the title
        build.setPositiveButton(ob.button1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // get the apk
                        Intent download = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ob.downloadLink));
                        download.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The chooser lets the user pick which installed app handles the download
                        // link.
                        ctx.startActivity(Intent.createChooser(download, "Lets Go"));
                    }
                });
        build.setNegativeButton(ob.button2,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // just end it
                        dialog.dismiss();
                    }
                });
        build.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });

        AlertDialog alert = build.create();
        alert.show();
    }

    /**
     * All six keys are required, because getString and getInt throw JSONException when a key is
     * missing or version is not numeric, and Check turns that into null. Example:
     * {"version":12,"downloadLink":"…","button1":"Get","button2":"Later","message":"…","title":"…"}
     * gives version 12.
     */
    UpdateObj parseJson(String mainResult) throws JSONException {
        UpdateObj ob = new UpdateObj();
        JSONObject job = new JSONObject(mainResult);
        ob.downloadLink = job.getString("downloadLink");
        ob.button1 = job.getString("button1");
        ob.button2 = job.getString("button2");
        ob.message = job.getString("message");
        ob.title = job.getString("title");
        ob.version = job.getInt("version");
        return ob;
    }

    /**
     * Plain holder of the parsed reply; the two button fields become the dialog's positive and
     * negative labels.
     */
    class UpdateObj {
        String downloadLink;
        public String button1;
        public String button2;
        public String message;
        public String title;
        public int version;
    }

    /**
     * doInBackground runs off the main thread and returns null on any failure; onPostExecute runs
     * on the main thread, where showing a dialog is allowed.
     */
    class Check extends AsyncTask<Void, Void, UpdateObj> {
         @Override
         protected UpdateObj doInBackground(Void... arg0) {
             try {
                 URL urlObj = new URL(updateCheckUrl);
                 InputStream is = urlObj.openStream();
                 InputStreamReader isr = new InputStreamReader(is);
                 StringBuilder sb = new StringBuilder();
                 BufferedReader bfReader = new BufferedReader(isr);
                 // Lines are concatenated without separators, and the joined text is parsed as one
                 // JSON object.
                 String line = bfReader.readLine();
                 while (line != null) {
                     sb.append(line);
                     line = bfReader.readLine();
                 }

                 return parseJson(sb.toString());
             } catch (Exception e) {
                 e.printStackTrace();
             }
             return null;
         }

         @Override
         protected void onPostExecute(UpdateObj updateObj) {
             if (updateObj != null) {
                 // compare with the current version
                 // Only a strictly higher version shows the dialog. Equal or lower versions are
                 // ignored.
                 if (updateObj.version > currentVersionCode) {
                    // new version is available
                     showAlertDialog(updateObj);
                 }
             }
         }
     }
}
