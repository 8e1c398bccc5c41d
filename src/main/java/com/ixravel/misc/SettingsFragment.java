/*
 * Builds the settings screen from an XML preference resource and routes preference clicks and
 * changes to the matching screens and stored values. onCreatePreferences wires the listeners and
 * reads state from the PrefManager singleton. onResume shows the chosen lock type and checks the
 * escape code against the pass code. onPause broadcasts icon-hiding data and, unless
 * reset-on-reinstall is on, writes the lock values to a JSON file in the vault folder. Changing
 * the lock runs a chain: the chooser dialog picks a type, SettingsLockSetupActivity records a
 * code, and its result reopens the chooser.
 */
package com.ixravel.misc;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ixravel.R;
import com.ixravel.backup.BackupSetup;
import com.ixravel.disguise.Disguise;
import com.ixravel.disguise.PickIconForDisguise;
import com.ixravel.lockhelper.LockChooserFragment;
import com.ixravel.lockhelper.fingerprint.FingerPrintHelper;
import com.ixravel.lockhelper.utils.LockSettings;
import com.ixravel.util.InstallReferrerActivity;
import com.ixravel.util.PrefManager;
import com.ixravel.utils.Utils;
import com.ixravel.vault.MoveVault;
import com.ixravel.vault.MoveVaultKitKat;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat implements LockChooserFragment.LockChooserInterface, Preference.OnPreferenceClickListener {

	/**
	 * Key of the preference screen being shown; onResume looks up its title, so
	 * onCreatePreferences must set it first.
	 */
	String rootKey;
	private PrefManager prefs;
	/**
	 * Kept as fields so onResume can refresh the lock type summary and checkForConflict can click
	 * the escape setter; lockScreenType stays null when the screen has no lock picker, which skips
	 * both.
	 */
	private Preference lockScreenType, escapeScreen;

	/**
	 * Passes the screen key through ARG_PREFERENCE_ROOT, which PreferenceFragmentCompat hands back
	 * to onCreatePreferences as rootKey.
	 */
	public static SettingsFragment newInstance(String rootKey) {
		SettingsFragment settingsFragment = new SettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_PREFERENCE_ROOT, rootKey);
		settingsFragment.setArguments(bundle);
		return settingsFragment;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		this.rootKey = rootKey;
		prefs = PrefManager.getInstance(getActivity());
		setPreferencesFromResource(R.xml.settings, rootKey);

		// Keys not on the current sub-screen give null from findPreference and are skipped by this
		// helper.
		findAndSetClickListener("cloudBackupOpts");
		findAndSetClickListener("localBackupOpts");

		findAndSetClickListener("contactUs");
		findAndSetClickListener("giveFeedback");
		findAndSetClickListener("otherApps");
		findAndSetClickListener("clearVideoDefaults");
		findAndSetClickListener("vaultLocChooser");
		findAndSetClickListener("shareApp");

		findAndSetClickListener("findMissingFiles");
		findAndSetClickListener("webUI");
		findAndSetClickListener("pickDisguise");
		findAndSetClickListener("refCodes");

		EditTextPreference recoveryEmailPref = (EditTextPreference) findPreference("recoveryEmail");
		if (recoveryEmailPref != null) {
			recoveryEmailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Saves the email through PrefManager and returns true so the preference also
					// accepts the new value.
					String value = (String) newValue;
					prefs.setRecoveryEmail(value);
					showToast(String.format(getString(R.string.settings_recovery_email_set), value));
					return true;
				}
			});
		}

		lockScreenType = findPreference("lockTypePicker");
		if (lockScreenType != null) {
			lockScreenType.setOnPreferenceClickListener(this);
			// The escape setter and fingerprint switch are used without null checks, so they must
			// sit on the same screen as the lock type picker.
			escapeScreen = findPreference("escapeCodeSetter");
			escapeScreen.setOnPreferenceClickListener(this);

			SwitchPreferenceCompat fingerprint = (SwitchPreferenceCompat) findPreference("fingerprint");
			FingerPrintHelper fingerPrintHelper = new FingerPrintHelper(getContext(), null);
			// The switch is disabled and unchecked both when there is no sensor and when a sensor
			// has no enrolled finger; the summary and off text give the reason.
			if (!fingerPrintHelper.supportsFingerprint()) {
				fingerprint.setEnabled(false);
				fingerprint.setSummary(R.string.fingerprint_error_no_sensor);
				fingerprint.setSwitchTextOff(R.string.fingerprint_error_no_sensor);
				fingerprint.setChecked(false);
			} else {
				if (!fingerPrintHelper.hasFingerprints()) {
					fingerprint.setEnabled(false);
					fingerprint.setSummary(R.string.fingerprint_error_no_finger_enrolled);
					fingerprint.setSwitchTextOff(R.string.fingerprint_error_no_finger_enrolled);
					fingerprint.setChecked(false);
				}
			}
			Log.i("FingerPrint", "Settings:" + fingerPrintHelper.hasFingerprints() + ":" + fingerPrintHelper.supportsFingerprint());
		}

		Preference removeAds = findPreference("removeAds");
		if (removeAds != null) {
			// Remove-ads only responds while ads are still shown; otherwise it is greyed out.
			if (prefs.showAds()) {
				removeAds.setOnPreferenceClickListener(this);
			} else {
				removeAds.setEnabled(false);
			}
		}

		setupResetOnReinstall();

		Preference vaultLocPref = findPreference("vaultLoc");
		if (vaultLocPref != null) {
			vaultLocPref.setSummary(prefs.getVaultLoc());
		}

		ListPreference themeTypePref = (ListPreference) findPreference("themeType");
		if (themeTypePref != null) {
			themeTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// ListPreference values are strings, so the theme is parsed to an int. A new
					// theme restarts the app at Disguise in a cleared task so every screen is
					// rebuilt with it; picking the current theme again does nothing.
					int theme = Integer.parseInt((String) newValue);
					if (prefs.getTheme() != theme) {
						prefs.setTheme(theme);
						Intent intent = new Intent(getActivity(), Disguise.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
					return true;
				}
			});
		}

		//Reopens the lock chooser that was removed in onSaveInstanceState
		if (savedInstanceState != null && savedInstanceState.getBoolean("showLockChooser")) {
			showLockChooserDialog();
		}

	}

	/**
	 * The switch reads as on when the marker file is absent. Turning it on deletes the file.
	 * Turning it off writes the current lock values and returns that write's result, so a failed
	 * write leaves the switch on.
	 */
	void setupResetOnReinstall() {
		Preference reInitOnInstall = findPreference("resetOnReinstall");
		if (reInitOnInstall != null) {
			final File file = new File(prefs.getVaultLoc(), "TRK01_10");
			((SwitchPreferenceCompat) reInitOnInstall).setChecked(!file.exists());
			reInitOnInstall.setOnPreferenceChangeListener((preference, newValue) -> {
				boolean on = (Boolean) newValue;
				if (on) {
					if (file != null && file.exists()) file.delete();
				} else {
					return writePersistentLoginVals();
				}
				return true;
			});
		}
	}

	/**
	 * Saves the chosen lock type with its pass code and escape code as a JSON object with keys
	 * locktype, pwd and escape in the marker file. Returns false if the write reports failure or
	 * any step throws.
	 */
	boolean writePersistentLoginVals() {
		try {
			File file = new File(prefs.getVaultLoc(), "TRK01_10");
			int lockType = LockSettings.getChosenLockType(getContext());
			JSONObject object = new JSONObject();
			object.put("locktype", lockType);
			object.put("pwd", prefs.getValueForKey(PrefManager.getCodeKeyForLockType(lockType)));
			object.put("escape", prefs.getValueForKey(PrefManager.getEscapeCodeKeyForLockType(lockType)));
			if (!FileUtils.writeStringToFile(object.toString(), file))
				return false;
			Log.i("Vault", "wrote:" + file.getPath());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void findAndSetClickListener(String prefKey) {
		Preference preference = findPreference(prefKey);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
	}

	private void showEscapeSetter() {
		// Same setup screen as for the pass code, but the new code is stored under the escape-code
		// key of the current lock type.
		int lockType = LockSettings.getChosenLockType(getActivity());
		startActivity(SettingsLockSetupActivity.getSetupLaunchIntent(getActivity(), lockType, PrefManager.getEscapeCodeKeyForLockType(lockType)));
	}

	private void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	private void showVaultLocChooser() {
		// On KitKat (API 19) and later the vault move uses MoveVaultKitKat, on older versions
		// MoveVault.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			startAct(MoveVaultKitKat.class);
		} else {
			startAct(MoveVault.class);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatches on the preference key, and unlisted keys are ignored. Returning false leaves
		// the preference's default click handling in place.
		String key = preference.getKey();
		if (key.equals("cloudBackupOpts")) {
			startAct(BackupSetup.class);
		} else if (key.equals("localBackupOpts")) {
			Intent intent = new Intent(getActivity(), OfflineBackupActivity.class);
			intent.putExtra("vaultPath", prefs.getVaultLoc());
			startActivity(intent);
		} else if (key.equals("lockTypePicker")) {
			showLockChooserDialog();
		} else if (key.equals("escapeCodeSetter")) {
			showEscapeSetter();
		} else if (key.equals("vaultLocChooser")) {
			showVaultLocChooser();
		} else if (key.equals("otherApps")) {
			Utils.startOtherAppsIntent(getActivity());
		} else if (key.equals("removeAds")) {
			startAct(HideAds.class);
		} else if (key.equals("contactUs")) {
			launchEmailIntent();
		} else if (key.equals("giveFeedback")) {
			launchMarketIntent();
		} else if (key.equals("clearVideoDefaults")) {
			prefs.clearDefaultPlayer();
			showToast(getString(R.string.done));
		} else if (key.equals("shareApp")) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hide_it_pro));
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hide_it_pro_share));
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(shareIntent, "Share App"));
		} else if (key.equals("findMissingFiles")) {
			startAct(FindMissingFiles.class);
		} else if (key.equals("pickDisguise")) {
			startAct(PickIconForDisguise.class);
		} else if (key.equals("refCodes")) {
			startAct(InstallReferrerActivity.class);
		}
		return false;
	}

	private void startAct(Class<?> cls) {
		startActivity(new Intent(getActivity(), cls));
	}

	public void launchEmailIntent() {
		Intent emailIntent = prefs.getEmailIntent(getContext());
		startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
	}

	private void launchMarketIntent() {
		// Opens the store listing for this package through a chooser.
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())), "Lets Go"));
	}

	public CharSequence getTitle() {
		return getPreferenceScreen().getTitle();
	}

	@Override
	public void onSelected(DialogFragment dialog, int lockType) {
		dialog.dismiss();
		//Start activity to get a lock code
		startActivityForResult(SettingsLockSetupActivity.getSetupLaunchIntent(getActivity(), lockType, PrefManager.getCodeKeyForLockType(lockType)), 11);
	}

	@Override
	public Fragment getCallbackFragment() {
		return this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the activity title to the current screen's title each time the fragment is shown.
		getActivity().setTitle(findPreference(rootKey).getTitle());
		if (lockScreenType != null) {
			int lockType = LockSettings.getChosenLockType(getActivity());
			// Pattern locks skip checkForConflict. PIN and password locks are checked on every
			// resume, which includes returning from the escape setter.
			switch (lockType) {
				case LOCK_PATTERN:
					lockScreenType.setSummary(getString(R.string.pattern));
					break;
				case LOCK_PIN_UNLIMTED_NUMBERS:
					lockScreenType.setSummary(getString(R.string.pin_code));
					checkForConflict(lockType);
					break;
				case LOCK_PASSWORD:
					lockScreenType.setSummary(getString(R.string.password));
					checkForConflict(lockType);
					break;
			}
		}
	}

	/**
	 * A conflict means the pass code starts with the escape code; for example, pass code 1234 with
	 * escape 12. The escape code is cleared first, then the dialog's OK opens the escape setter so
	 * a new one is entered.
	 */
	void checkForConflict(int lockType) {
		String pwd = LockSettings.getLockCode(getContext(), PrefManager.getCodeKeyForLockType(lockType));
		String escape = LockSettings.getLockCode(getContext(), PrefManager.getEscapeCodeKeyForLockType(lockType));
		if (pwd != null && escape != null && pwd.startsWith(escape)) {
			LockSettings.setLockCode(getContext(), PrefManager.getEscapeCodeKeyForLockType(lockType), null);
			new AlertDialog.Builder(getContext()).setMessage(String.format("Your pass code (%1$s) and escape code (%2$s) are similar, please set different escape code", pwd, escape))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							escapeScreen.performClick();
						}
					})
					.create()
					.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sent on every pause, and only to receivers that hold Utils.PLUGIN_PERMISSION.
		sendBroadcastForHiddenIcon();
		// With reset-on-reinstall off, the marker file is rewritten on each pause so it follows
		// codes changed on this screen.
		if (!prefs.resetPasswordOnReinstall()) {
			writePersistentLoginVals();
		}
	}

	/**
	 * Always adds the PIN-type pass code and escape code, whatever lock type is chosen, plus the
	 * hide-icon flag.
	 */
	private Intent setDataBundleForHideIcon(Intent intent) {
		intent.putExtra("pin", prefs.getValueForKey(PrefManager.getCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS)));
		intent.putExtra("escapePin", prefs.getValueForKey(PrefManager.getEscapeCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS)));
		intent.putExtra("hideAppIcon", prefs.hideAppIcon());
		return intent;
	}

	private void sendBroadcastForHiddenIcon() {
		Intent intent = setDataBundleForHideIcon(new Intent("com.ixravel.app.hideicon"));
		getActivity().sendBroadcast(intent, Utils.PLUGIN_PERMISSION);
	}

	public boolean isCalculatorDisguiseEnabled() {
		// True only when the calculator disguise entry is explicitly enabled; the component's
		// default state counts as not enabled.
		ComponentName componentName = new ComponentName(getActivity(), getActivity().getPackageName() + ".CalculatorDisguiseEntryDefault");
		return PackageManager.COMPONENT_ENABLED_STATE_ENABLED == getActivity().getPackageManager().getComponentEnabledSetting(componentName);
	}

	public boolean isHideAppIconEnabled() {
		// The icon counts as hidden when no activity resolves the launch action.
		Intent intent = new Intent("com.example.hideitpro.launch");
		ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo == null;
	}

	public void showLockChooserDialog() {
		// With the calculator disguise or a hidden icon, the chooser is skipped and a PIN is set
		// up under request code 13, which onActivityResult ignores, so the chain does not repeat.
		if (isCalculatorDisguiseEnabled() || isHideAppIconEnabled()) {
			startActivityForResult(
					SettingsLockSetupActivity.getSetupLaunchIntent(getActivity(), LOCK_PIN_UNLIMTED_NUMBERS, PrefManager.getCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS)),
					13);
			return;
		}
		LockChooserFragment fragment = LockChooserFragment.newInstance(LOCK_PIN_UNLIMTED_NUMBERS, LOCK_PASSWORD, LOCK_PATTERN);
		// The target fragment lets the chooser call onSelected here. commitAllowingStateLoss keeps
		// the add from throwing if state was already saved.
		fragment.setTargetFragment(SettingsFragment.this, 22);
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(fragment, "lockchooser");
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		//Removes the lock chooser dialog here; onCreatePreferences shows it again
		Fragment fragment = getFragmentManager().findFragmentByTag("lockchooser");
		// Written under the same key that onCreatePreferences reads back.
		outState.putBoolean("showLockChooser", fragment != null);
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 comes from onSelected. The chooser reopens whatever the result code,
		// including a cancelled setup.
		if (requestCode == 11) {
			showLockChooserDialog();
		}
	}
}
