/*
 * Asks the user to rate the app on every Nth call, with the count kept in default shared
 * preferences, unless they have opted out. showDialog returns early without a network connection;
 * otherwise it increments and saves the counter, then shows the dialog only when the count is a
 * multiple of launchesPerPrompt and the opt-out flag is unset. OK sets the flag and opens the
 * store page. Cancel sets the flag only when the checkbox is ticked.
 */
package com.ixravel.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

public class MarketRating {

	/**
	 * Overwritten from launchesPerPrompt on each showDialog call before it is read.
	 */
	private static int APP_LAUNCH = 5;

	private static int launchCount(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getInt("launchCount", 0);
	}

	private static void launchCount(Context c, int count) {
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putInt("launchCount", count).apply();
	}

	private static boolean hasUserRequestedNotToDisturb(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("marketRatingHasRequestedNotToDisturb",false);
	}

	private static boolean setUserRequestedNotToDisturb(Context c,boolean invoke) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// commit writes synchronously and returns whether the change was saved.
		return sp.edit().putBoolean("marketRatingHasRequestedNotToDisturb",invoke).commit();
	}

	/**
	 * @param launchesPerPrompt
	 *            : after how many launches the dialog will appear
	 */
	public static void showDialog(final Context c, int launchesPerPrompt) {
		// if network is not available then simply return
		if (!Utils.isNetworkAvailable(c)) return;
		// if interval not crossed return
		//check for interval (APP_LAUNCH)
		APP_LAUNCH=launchesPerPrompt;
		// The counter grows even after an opt-out, but not when there is no network.
		int count = launchCount(c);
		count++;
		launchCount(c, count);
		
		// if user has not requested not to disturb
		if (!hasUserRequestedNotToDisturb(c)) {
			// Example: with launchesPerPrompt 5, the dialog appears at counts 5, 10 and 15.
			// launchesPerPrompt must be positive, because 0 throws ArithmeticException here.
			if (count % APP_LAUNCH != 0) { // if not at interval return
				return;
			}
		}else {
			return;
		}
		
		// add view to dialog
		LayoutInflater layoutInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mview = layoutInflater.inflate(R.layout.dialog_checkbox, null);
		final CheckBox check = mview.findViewById(R.id.checkBox1);
		check.setText("Do not show this message again");
		check.setChecked(false);
		AlertDialog.Builder main = new AlertDialog.Builder(c)
		.setMessage(
				c.getResources().getString(R.string.marketRatingMessage))
				.setView(mview)
		.setTitle("Like Us ?")
				.setPositiveButton(c.getString(android.R.string.ok),
						new DialogInterface.OnClickListener()

						{

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Agreeing also opts out, so the prompt never returns after the
								// store page has been opened once.
								setUserRequestedNotToDisturb(c,true);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ c.getPackageName()));
								c.startActivity(Intent.createChooser(intent, "Lets Go"));
								dialog.dismiss();
							}
						})
				.setNegativeButton(c.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener()

						{

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Without the tick, the prompt comes back at the next multiple of
								// the interval.
								if (check.isChecked())
									setUserRequestedNotToDisturb(c,true);
								dialog.dismiss();
							}
						});
		main.create().show();
	}
}
