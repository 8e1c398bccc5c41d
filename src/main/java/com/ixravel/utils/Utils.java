/*
 * Static helpers with no shared state, each working only from its arguments. They cover dip
 * conversion, a network check and EXIF orientation to degrees. They also cover time-stamped file
 * names, theme attribute lookup, aiming a lock-code intent at a same-signature app, package
 * checks, an uninstall dialog, account email listing, and opening the developer page in a market
 * app.
 */
package com.ixravel.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String DEVELOPER_PAGE = "market://search?q=pub:Ixravel";

    /**
     * Scales by display density: 8 dip on a density-2.0 screen gives 16.0 px. RecyclerUtils casts
     * the result to int, dropping any fraction.
     */
    public static float dipToPixels(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network rather than throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        // Only the three pure rotations map to degrees; normal, flipped, transposed or unknown
        // values all fall to 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /** prefix + time stamp to the millisecond + suffix, such as IMG_20240101_101010123.jpg. */
    public static String generateUniqueFilename(String prefix, String suffix) {
        // A formatter made per call is never shared between threads. Locale.ENGLISH keeps the
        // digits ASCII on any device locale. Two calls in the same millisecond give the same name.
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH).format(new Date()) + suffix;
    }

    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A reference attribute resolves to a resource id that is loaded; a literal color has
        // resourceId 0 and its ARGB value in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static Drawable getDrawableFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return ContextCompat.getDrawable(context, value.resourceId);
    }

    /** What a plugin must hold to receive the lock codes that the app broadcasts: only an app signed like this one gets it. */
    public static final String PLUGIN_PERMISSION = "com.ixravel.permission.PLUGIN";

    /**
     * Points an implicit intent that carries lock codes at the installed app that answers it and is
     * signed like this one, so that no other app gets them; with none, ActivityNotFoundException.
     */
    public static Intent toOwnPlugin(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Candidates are tried in the order queryIntentActivities returns them; the first whose
        // package signature matches this app's wins.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            // setPackage returns the same intent, so the caller's intent object is narrowed too.
            if (pm.checkSignatures(context.getPackageName(), info.activityInfo.packageName) == PackageManager.SIGNATURE_MATCH)
                return intent.setPackage(info.activityInfo.packageName);
        }
        // Also reached when nothing resolves the intent at all; the action becomes the message.
        throw new ActivityNotFoundException(intent.getAction());
    }

    public static boolean doesPackageExists(Context context, String packageName) {
        try {
            // Only existence matters: a found package returns true, NameNotFoundException returns
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the user to uninstall an older app of ours that still holds the vault. */
    public static Dialog getUninstallOldPackageDialog(final Activity activity, final String packageName) {
        return new AlertDialog.Builder(activity)
                .setMessage(com.ixravel.R.string.uninstall_old_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DELETE with a package: URI asks the system to uninstall that
                        // package, which the user still confirms.
                        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static ArrayList<String> listOfPossibleEmailAddressOnDevice(Context context) {
        ArrayList<String> emails = new ArrayList<>();
        // Without permission to read accounts, the SecurityException leaves the list as collected
        // so far, possibly empty.
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                // Keeps only account names that match an email pattern, each once.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name))
                    emails.add(account.name);
            }
        } catch (SecurityException ignored) {
        }
        return emails;
    }

    public static void startOtherAppsIntent(Activity activity) {
        try {
            // With no app to handle the URI, nothing happens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_PAGE)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
