/*
 * Runs the first-launch lock setup. It skips ahead when the vault folder exists and setup is
 * already marked done, or restores a lock from a saved JSON file, or else lets the user pick a PIN
 * or a password. A chosen code flows through a chain of dialogs: the entry dialog stores the code
 * and lock type in the inherited prefs, a confirmation dialog opens the recovery-email dialog, and
 * saving or skipping the email reaches completeSetup. completeSetup hands off to CompleteSetup and
 * closes this screen.
 */
package com.ixravel.misc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.R;
import com.ixravel.disguise.Disguise;
import com.ixravel.lockhelper.utils.LockSettings;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.PrefManager;
import com.ixravel.utils.Utils;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoosePasswordType extends ActivityLogout
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_lockscreen_type);
		
		/**
		 * Set custom title.
		 */
		setTitle(R.string.hide_it_pro_setup);
		setSubtitle(getString(R.string.choosepasswordtype_select_a_lock_screen));
		/**
		 * Set custom icon
		 */
		setIcon(R.mipmap.ic_launcher);

		PreferenceManager.getDefaultSharedPreferences(ChoosePasswordType.this);
		// Without mounted external storage only a toast is shown, and the method still goes on to
		// offer the lock choices rather than returning.
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(ChoosePasswordType.this, getString(R.string.error_nosd), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Setup is skipped only when both checks pass: this fixed folder under the external
			// storage root exists and prefs report setup as completed. Finishing after starting
			// Disguise keeps this screen off the back stack.
			String vaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
					"/ProgramData/Android/Language/.fr/";
			if(new File(vaultPath).exists() && prefs.isSetupCompleted())
			{
				startActivity(new Intent(ChoosePasswordType.this, Disguise.class));
				finish();
				return;
			}
		}
		
		// Only the PIN option is made visible here; the password option keeps whatever visibility
		// the layout gives it.
		FrameLayout pinLayout = findViewById(R.id.pinBased);
		pinLayout.setVisibility(View.VISIBLE);
		FrameLayout passwordLayout = findViewById(R.id.passwordBased);
		
		
		// A TRK01_10 file inside the stored vault location holds a saved lock. When it reads and
		// parses, the lock is restored and setup jumps straight to CompleteSetup without showing
		// the choices.
		File file = new File(prefs.getVaultLoc(), "TRK01_10");
		if(file.exists())
		{
			// On an IO or JSON failure the trace is printed and execution falls through to the
			// normal PIN/password choice.
			try
			{
				readPersistentLoginVals(file);
				completeSetup();
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		

		// Each option opens its own entry dialog; nothing is saved until that dialog's Save button
		// is pressed.
		View.OnClickListener pinListener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				setupPin();
			}
		};

		View.OnClickListener pwdListener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				setupPwd();
			}
		};
		
		pinLayout.setOnClickListener(pinListener);
		passwordLayout.setOnClickListener(pwdListener);
	}
	
	/**
	 * Expects a JSON object with an int locktype, a string pwd and an optional escape. A missing
	 * locktype or pwd throws JSONException, and a missing escape passes null. Example:
	 * {"locktype":1,"pwd":"1234"} sets up lock type 1 and stores 1234 under the code key for type
	 * 1.
	 */
	void readPersistentLoginVals(File datafile) throws IOException, JSONException
	{
		String data = FileUtils.getTextFromFile(datafile);
		JSONObject json = new JSONObject(data);
		int lockType = json.getInt("locktype");
		// Both pref keys are computed from the same lockType, so the restored code and escape code
		// are filed under keys matching the lock screen just set up.
		LockSettings.setupLockScreen(getApplicationContext(), lockType);
		prefs.setValueForKey(PrefManager.getCodeKeyForLockType(lockType), json.getString("pwd"));
		prefs.setValueForKey(PrefManager.getEscapeCodeKeyForLockType(lockType), json.optString("escape", null));
	}
	
	
	/**
	 * Shows a masked text dialog prefilled with 8888. On Save the text, even if empty, becomes the
	 * password and the lock type becomes "password". The success message, with the code formatted
	 * in, then leads on to the recovery-email step.
	 */
	public void setupPwd()
	{
		View view = LayoutInflater.from(ChoosePasswordType.this).inflate(R.layout.choose_password_type_edittext, null);
		final EditText text = ((EditText)view.findViewById(R.id.editText1));
		text.setLines(1);
		text.setText("8888");
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		AlertDialog dialog = new AlertDialog.Builder(ChoosePasswordType.this)
			.setView(view)
			.setMessage(r.getString(R.string.setup_pwd_dialogMsg))
			.setTitle(r.getString(R.string.setup_pwd_dialogTitle))
			.setPositiveButton(r.getString(R.string.Save), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String code = text.getText().toString();
					//saving password
					prefs.setPassword(code);
					prefs.setLockType("password");
					ChoosePasswordType.this.showDialog(String.format(ChoosePasswordType.this.getString(R.string.setup_pwd_success), code));
					
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create();
		dialog.show();
	}
	
	/**
	 * Same flow as setupPwd, but with a numeric keyboard, and the default 8888 is selected on
	 * focus so typing replaces it.
	 */
	public void setupPin()
	{
		View view = LayoutInflater.from(ChoosePasswordType.this).inflate(R.layout.choose_password_type_edittext, null);
		final EditText text = ((EditText)view.findViewById(R.id.editText1));
		text.setLines(1);
		text.setText("8888");
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		text.setSelectAllOnFocus(true);
		text.requestFocus();
		AlertDialog dialog = new AlertDialog.Builder(ChoosePasswordType.this)
			.setView(view)
			.setMessage(r.getString(R.string.setup_pin_dialogMsg))
			.setTitle(r.getString(R.string.setup_pin_dialogTitle))
			.setPositiveButton(r.getString(R.string.Save), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String code = text.getText().toString();
					try
					{
						// Parsing is only a check; the original string is stored, so 0012 is saved
						// as 0012. Input that Integer.parseInt rejects, such as an empty field or
						// 12345678901 (beyond int range), only shows a toast and saves nothing.
						Integer.parseInt(code);
						//saving pin
						prefs.setPin(code);
						prefs.setLockType("pin");
						showDialog(String.format(getString(R.string.setup_pin_success), code));
					}
					catch(NumberFormatException ex)
					{
						showToast(r.getString(R.string.setup_pin_dialogMsg));
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create();
		dialog.show();
	}
	
	
	/**
	 * Confirmation shown after a code is saved; pressing OK moves on to the recovery-email dialog.
	 */
	public void showDialog(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ChoosePasswordType.this);
		builder.setMessage(msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					ChoosePasswordType.this.showRecoveryEmailDialog();
				}
			});
		builder.create().show();
	}
	
	/**
	 * Confirmation shown after the email is saved; pressing OK moves on to CompleteSetup.
	 */
	void showDialogThenCompleteSetup(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ChoosePasswordType.this);
		builder.setMessage(msg)
			.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					ChoosePasswordType.this.completeSetup();
				}
			});
		builder.create().show();
	}
	
	
	
	
	
	
	/**
	 * Asks for an optional recovery email. The field is prefilled with the first address Utils
	 * finds on the device; a null or empty list leaves it blank with only the hint.
	 */
	public void showRecoveryEmailDialog()
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ChoosePasswordType.this);
		View view = getLayoutInflater().inflate(R.layout.autocomplete_edittext, null);
		final AutoCompleteTextView text = view.findViewById(R.id.autoCompleteTextView1);
		ArrayList<String> emailAddresses = Utils.listOfPossibleEmailAddressOnDevice(this);
		if(emailAddresses != null && emailAddresses.size() > 0)
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
				(ChoosePasswordType.this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, emailAddresses);
			text.setAdapter(arrayAdapter);
			text.setText(emailAddresses.get(0));
			text.setSelectAllOnFocus(true);
		}
		text.setLines(1);
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		text.setHint(r.getString(R.string.setup_rEmail_hint));
		builder.setView(view);
		builder.setMessage(r.getString(R.string.setup_rEmail_dialogMsg));
		builder.setTitle(r.getString(R.string.setup_rEmail_dialogTitle));
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Addresses are lowercased with the default locale before validation and
					// saving.
					String emailStr = text.getText().toString().toLowerCase(Locale.getDefault());
					if(PrefManager.isValidEmail(emailStr))
					{
						dialog.dismiss();
						prefs.setRecoveryEmail(emailStr);
						showDialogThenCompleteSetup(String.format(getString(R.string.setup_rEmail_success), emailStr));
					}
					else
					{
						text.setError(getString(R.string.invalid_email_address));
					}
				}
			});
		// Skip saves no recovery email and finishes setup directly.
		builder.setNegativeButton(r.getString(R.string.skip), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					ChoosePasswordType.this.completeSetup();
				}
			});
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		// The button exists only after show. Setting its own click listener replaces the dialog's
		// auto-dismiss, so an invalid address just marks the field with an error and the dialog
		// stays open for correction.
		Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(okButton != null)
		{
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String emailStr = text.getText().toString().toLowerCase(Locale.getDefault());
					if(PrefManager.isValidEmail(emailStr))
					{
						dialog.dismiss();
						prefs.setRecoveryEmail(emailStr);
						showDialogThenCompleteSetup(String.format(ChoosePasswordType.this.getString(R.string.setup_rEmail_success), emailStr));
					}
					else
					{
						text.setError(getString(R.string.invalid_email_address));
					}
				}
			});
		}
	}
	
	
	/**
	 * Finishing after the start removes the chooser from the back stack.
	 */
	void completeSetup()
	{
		startActivity(new Intent(ChoosePasswordType.this, CompleteSetup.class));
		finish();
	}
	
}
