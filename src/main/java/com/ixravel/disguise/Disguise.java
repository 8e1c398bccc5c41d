/*
 * A volume-settings screen that hides the way into the app. With the disguise off it passes
 * straight to goPastDisguise. Otherwise it styles the logo text, attaches a long-press listener
 * that runs the goPastDisguise Runnable after a delay read from prefs, and shows a hint arrow.
 * Half a second later setUpViews inflates the volume controls and fills one seek bar per audio
 * stream. When the functional disguise pref is on, the bars and vibrate boxes are also wired to
 * change the device's real audio settings. The remote-hide login result returns through
 * onActivityResult and is passed on as this screen's result.
 */
package com.ixravel.disguise;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.ixravel.R;
import com.ixravel.misc.ChoosePasswordType;
import com.ixravel.objects.SingleTon;
import com.ixravel.utils.PermissionUtils;
import com.ixravel.utils.Utils;
import com.ixravel.views.ArrowView;

@SuppressWarnings("ALL")
public class Disguise extends BaseDisguise implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Labels that show each stream's name followed by "(value/max)".
	 */
	private TextView music, ringer, notification, system, voice, alarm;
	private SeekBar music_seek, ringer_seek, notification_seek, system_seek, voice_seek, alarm_seek;
	private AudioManager audio;
	/**
	 * Stream maxima saved by setUpViews so onProgressChanged can rebuild a label without querying
	 * AudioManager again.
	 */
	private int max_music, max_ringer, max_notification, max_system, max_voice, max_alarm;
	/**
	 * Root of the inflated stub; it is null until setUpViews has run.
	 */
	private View volumeControls;

	/**
	 * Request code for the login that BaseDisguise starts in remote-hide runs; onActivityResult
	 * handles only this code.
	 */
	public static final int REMOTE_HIDE = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disguise);
		// Set on every creation from the "sms" extra, and false when that extra is absent.
		SingleTon.isSMS = getIntent().getBooleanExtra("sms", false);

		// With the disguise turned off, the user is passed straight through. finish() keeps this
		// screen out of the back stack, unless it still waits for the permission dialog or for the
		// remote-hide login's result.
		if (!prefs.showDisguise()) {
			goPastDisguise();
			if (PermissionUtils.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& !getIntent().getBooleanExtra("fromRemoteHide", false))
				finish();
			return;
		}

		AppCompatTextView toLockTextView = findViewById(R.id.toLockTextView);
		try {
			// A failure to load the drawable is caught, so the text still shows, just without the
			// logo.
			Drawable logo_drawable = AppCompatResources.getDrawable(this, R.drawable.ic_vector_logo);
			toLockTextView.setCompoundDrawablesWithIntrinsicBounds(logo_drawable, null, null, null);
		} catch (Exception ignored) {
		}
		toLockTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Typeface font = Typeface.createFromAsset(getAssets(), "st-platinum-blonde-regular.ttf");
		toLockTextView.setTypeface(font);

		Integer longPressDuration = prefs.getLongPressTime();
		// Passes the Runnable field goPastDisguise, not the inherited method of the same name. The
		// listener posts it on touch down and cancels it on release.
		toLockTextView.setOnTouchListener(new ViewLongPressListener(this, longPressDuration, goPastDisguise));

		// The same keys BaseDisguise.onCreate already read, so these assignments give the same
		// values.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isPreview = extras.getBoolean("preview", false);
			isActivate = extras.getBoolean("activate", false);
		}

		ArrowView arrowView = findViewById(R.id.arrowView);
		// The hint arrow shows until setup is completed, and always in preview or activate runs.
		if (!prefs.isSetupCompleted() || isPreview || isActivate) {
			arrowView.setArrowPosition(ArrowView.ARROW_TOP_MIDDLE);
			arrowView.setOrientation(LinearLayout.VERTICAL);
			arrowView.setText(getString(R.string.disguise_longPressLogo));
			arrowView.setBgColor(Color.WHITE);
			arrowView.setTextColor(Color.BLACK);
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.GONE);
		}


		// Views are built 500 ms later on the main thread. Listeners and vibration setup depend on
		// audio and volumeControls, which are set there. An exception is only printed, leaving the
		// controls unbuilt.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					setUpViews();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	/**
	 * Copies the current notification and ringer vibrate settings into the two boxes, then writes
	 * later changes back. A value other than OFF or ON leaves the box as inflated. The outer try
	 * swallows any failure, which skips the wiring.
	 */
	private void setupVibration() {
		try {
			CheckBox notification_vibrate = volumeControls.findViewById(R.id.checkBox1);
			CheckBox ringer_vibrate = volumeControls.findViewById(R.id.checkBox2);

			int vibrate1 = audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
			switch (vibrate1) {
				case AudioManager.VIBRATE_SETTING_OFF:
					notification_vibrate.setChecked(false);
					break;
				case AudioManager.VIBRATE_SETTING_ON:
					notification_vibrate.setChecked(true);
					break;
			}

			int vibrate2 = audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			switch (vibrate2) {
				case AudioManager.VIBRATE_SETTING_OFF:
					ringer_vibrate.setChecked(false);
					break;
				case AudioManager.VIBRATE_SETTING_ON:
					ringer_vibrate.setChecked(true);
					break;
			}

			// Attached after the initial setChecked calls, so syncing the boxes does not write the
			// same settings back.
			notification_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean selected) {
					try {
						if (selected) {
							audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
						} else {
							audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
						}
					} catch (Exception e) {
					}
				}
			});

			ringer_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean selected) {
					try {
						if (selected) {
							audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
						} else {
							audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
						}
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Each stream follows the same steps: read its volume and maximum, set the bar's max before
	 * its progress so the progress falls within range, then show both in the label. For example,
	 * alarm at 5 of 7 reads "(5/7)". All six streams must be set up, because setListeners touches
	 * every bar.
	 */
	private void setUpViews() {
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		ViewStub volumeStub = findViewById(R.id.viewStub1);
		// A ViewStub replaces itself when inflated, so this inflation runs only once per created
		// screen.
		volumeControls = volumeStub.inflate();

		int alarm_value = audio.getStreamVolume(AudioManager.STREAM_ALARM);
		max_alarm = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		alarm_seek = volumeControls.findViewById(R.id.alarm_seek);
		alarm_seek.setMax(max_alarm);
		alarm_seek.setProgress(alarm_value);
		alarm = volumeControls.findViewById(R.id.alarm);
		alarm.setText(r.getString(R.string.disguise_alarm_volume) + " (" + alarm_value + "/" + max_alarm + ")");
		alarm_seek.setClickable(false);

		int music_value = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		max_music = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		music_seek = volumeControls.findViewById(R.id.music_seek);
		music_seek.setMax(max_music);
		music_seek.setProgress(music_value);
		music = volumeControls.findViewById(R.id.music);
		music.setText(r.getString(R.string.disguise_music_volume) + " (" + music_value + "/" + max_music + ")");

		int notification_value = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		max_notification = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		notification_seek = volumeControls.findViewById(R.id.notification_seek);
		notification_seek.setMax(max_notification);
		notification_seek.setProgress(notification_value);
		notification = volumeControls.findViewById(R.id.notification);
		notification.setText(r.getString(R.string.disguise_notification_volume) + " (" + notification_value + "/" + max_notification + ")");

		int ringer_value = audio.getStreamVolume(AudioManager.STREAM_RING);
		max_ringer = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		ringer_seek = volumeControls.findViewById(R.id.ringer_seek);
		ringer_seek.setMax(max_ringer);
		ringer_seek.setProgress(ringer_value);
		ringer = volumeControls.findViewById(R.id.ringer);
		ringer.setText(r.getString(R.string.disguise_ringer_volume) + " (" + ringer_value + "/" + max_ringer + ")");

		int system_value = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
		max_system = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		system_seek = volumeControls.findViewById(R.id.system_seek);
		system_seek.setMax(max_system);
		system_seek.setProgress(system_value);
		system = volumeControls.findViewById(R.id.system);
		system.setText(r.getString(R.string.disguise_system_volume) + " (" + system_value + "/" + max_system + ")");

		int voice_value = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		max_voice = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		voice_seek = volumeControls.findViewById(R.id.voice_seek);
		voice_seek.setMax(max_voice);
		voice_seek.setProgress(voice_value);
		voice = volumeControls.findViewById(R.id.voice);
		voice.setText(r.getString(R.string.disguise_voice_volume) + " (" + voice_value + "/" + max_voice + ")");

		// With the functional disguise off, the bars show the real volumes but have no listener,
		// so moving them changes nothing on the device.
		if (prefs.functionalDisguise()) {
			setListeners();
		}

	}

	private void setListeners() {
		voice_seek.setOnSeekBarChangeListener(this);
		system_seek.setOnSeekBarChangeListener(this);
		ringer_seek.setOnSeekBarChangeListener(this);
		notification_seek.setOnSeekBarChangeListener(this);
		music_seek.setOnSeekBarChangeListener(this);
		alarm_seek.setOnSeekBarChangeListener(this);
		setupVibration();
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int value, boolean arg2) {
		try {
			switch (arg0.getId()) {
				case R.id.voice_seek:
					// The label is rebuilt from the new value and the saved max; for example, 3 on
					// a bar with max 5 reads "(3/5)".
					audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, 0);
					voice.setText(r.getString(R.string.disguise_voice_volume) + " (" + value + "/" + max_voice + ")");
					break;
				case R.id.system_seek:
					audio.setStreamVolume(AudioManager.STREAM_SYSTEM, value, 0);
					system.setText(r.getString(R.string.disguise_system_volume) + " (" + value + "/" + max_system + ")");
					break;
				case R.id.ringer_seek:
					audio.setStreamVolume(AudioManager.STREAM_RING, value, 0);
					ringer.setText(r.getString(R.string.disguise_ringer_volume) + " (" + value + "/" + max_ringer + ")");
					break;
				case R.id.notification_seek:
					audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value, 0);
					notification.setText(r.getString(R.string.disguise_notification_volume) + " (" + value + "/" + max_notification + ")");
					break;
				case R.id.music_seek:
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
					music.setText(r.getString(R.string.disguise_music_volume) + " (" + value + "/" + max_music + ")");
					break;
				case R.id.alarm_seek:
					audio.setStreamVolume(AudioManager.STREAM_ALARM, value, 0);
					alarm.setText(r.getString(R.string.disguise_alarm_volume) + " (" + value + "/" + max_alarm + ")");
					break;
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Target of the long press. After setup is completed it takes the inherited exit path; before
	 * that it opens ChoosePasswordType to set a password.
	 */
	private Runnable goPastDisguise = new Runnable() {
		@Override
		public void run() {
			if (prefs.isSetupCompleted()) {
				goPastDisguise();
			} else {
				startActivity(new Intent(Disguise.this, ChoosePasswordType.class));
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REMOTE_HIDE results are handled. The result code is passed on without the data
		// intent and the screen finishes, so its own caller gets the login's outcome.
		if (requestCode == REMOTE_HIDE) {
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Turns a held touch into a delayed action. ACTION_DOWN posts toRun after longPressDuration ms
	 * and adds a glow, while UP or CANCEL before then removes it. For example, with 2000 ms,
	 * lifting at 1500 ms cancels and holding past 2000 ms runs it. MOVE does not cancel, so a
	 * sliding finger still counts.
	 */
	public class ViewLongPressListener implements View.OnTouchListener {
		Runnable toRun;
		int longPressDuration;
		private int shadowSize;
		private int color;
		Handler handle;

		ViewLongPressListener(Context context, int longPressDuration, Runnable toRun) {
			this.longPressDuration = longPressDuration;
			this.toRun = toRun;

			// A 16 dp glow radius, converted to pixels once here rather than on each touch.
			shadowSize = (int) Utils.dipToPixels(context, 16);
			handle = new Handler(Looper.getMainLooper());
			color = ContextCompat.getColor(context, R.color.light_blue_500);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The cast requires this listener to be set only on an AppCompatTextView.
			AppCompatTextView v2 = (AppCompatTextView) v;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					handle.postDelayed(toRun, longPressDuration);
					v2.setShadowLayer(shadowSize, 0, 0, color);
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					handle.removeCallbacks(toRun);
					v2.setShadowLayer(0, 0, 0, Color.WHITE);
					break;
			}
			// Returning true consumes every event, so this view keeps receiving the MOVE and UP
			// events of the same gesture.
			return true;
		}
	}
}
