/*
 * Full-screen capture screen that first makes sure the camera, audio and storage permissions are
 * granted, then starts a CameraKit CameraView and lets the record button either take a photo or
 * start and stop a video, depending on the photo/video toggle. Captures are written into the
 * directory passed through getLaunchIntent, named by CameraUtils.createUniqueFile. onCreate wires
 * each control to its handler and calls onAddCameraClicked, which either requests missing
 * permissions, with the answer arriving in onRequestPermissionsResult, or calls addCamera
 * directly. While a video records, isVideoCapturing, a Timer and elapsedMillis drive the on-screen
 * duration, and the switch controls stay hidden until stopVideoCapture. onResume and onPause start
 * and stop the camera once it exists.
 */
package com.ixravel.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.ixravel.R;
import com.ixravel.backup.utils.Utils;
import com.ixravel.camerawigets.CameraSettingsView;
import com.ixravel.camerawigets.CameraSwitchView;
import com.ixravel.camerawigets.FlashSwitchView;
import com.ixravel.camerawigets.MediaActionSwitchView;
import com.ixravel.camerawigets.RecordButton;
import com.ixravel.util.ActivityLogoutNoTitle;
import com.ixravel.utils.PermissionUtils;
import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraKitActivity extends ActivityLogoutNoTitle {
    /**
     * Extra key under which getLaunchIntent stores the save directory and onCreate reads it back.
     */
    private static final String SAVE_DIR_TAG = "tempsavedir";
    /**
     * Request code sent with the permission request in onAddCameraClicked.
     */
    private static final int REQUEST_CAMERA_PERMISSIONS = 1;
    /**
     * Permissions checked in onAddCameraClicked; only those not yet granted are requested.
     */
    final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Null until addCamera finds and starts it; onResume and onPause check for null before
     * touching it.
     */
    CameraView cameraView;
    CameraSettingsView settingsView;
    FlashSwitchView flashSwitchView;
    CameraSwitchView cameraSwitchView;
    RecordButton recordButton;
    MediaActionSwitchView mediaActionSwitchView;
    TextView recordDurationText;
    View addCameraButton;
    View cameraLayout;
    ImageButton muteBtn;
    /**
     * Directory from the launch intent that videos and photos are written into; null if the extra
     * was absent.
     */
    String tempSaveDir;
    /**
     * Decides what the record button does; set from the startWithVideo extra in onCreate and
     * flipped by onMediaActionSwitchClicked.
     */
    boolean isVideoMode = false;
    /**
     * True between captureVideo and stopVideoCapture; it decides whether the next record press
     * stops the video and whether onPause has to end a recording.
     */
    boolean isVideoCapturing = false;
    /**
     * Created fresh by startTimer for each recording, then cancelled and set back to null by
     * stopTimer.
     */
    Timer timer;
    /**
     * Recording time in milliseconds, advanced on the timer thread and put back to 0 by stopTimer.
     */
    long elapsedMillis;
    /**
     * Posted through runOnUiThread, since the timer thread may not touch views.
     */
    Runnable updateDuration = new Runnable() {
        @Override
        public void run() {
            // Formats the current total, e.g. 61000 ms is shown as 1:01.
            recordDurationText.setText(CameraUtils.durationToTimer(elapsedMillis));
        }
    };

    /**
     * Builds the intent that opens this screen with the save directory and whether it starts in
     * video mode; onCreate reads both extras back.
     */
    public static Intent getLaunchIntent(@NonNull Context context,
                                         @NonNull String tempSaveDirectory, boolean startWithVideo) {
        Intent intent = new Intent(context, CameraKitActivity.class);
        intent.putExtra(SAVE_DIR_TAG, tempSaveDirectory);
        intent.putExtra("startWithVideo", startWithVideo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so these window calls come
        // first; the screen is also kept on while this activity is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        tempSaveDir = getIntent().getStringExtra(SAVE_DIR_TAG);
        setContentView(R.layout.activity_camera_kit);
        muteBtn = findViewById(R.id.muteCamera);
        // The mute button is hidden and gets no listener.
        muteBtn.setVisibility(View.GONE);
        addCameraButton = findViewById(R.id.addCameraButton);
        // Tapping this button repeats the permission check, so it is a way back if the camera did
        // not start.
        addCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddCameraClicked();
            }
        });

        cameraLayout = findViewById(R.id.cameraLayout);

        settingsView = findViewById(R.id.settings_view);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClicked();
            }
        });

        flashSwitchView = findViewById(R.id.flash_switch_view);
        flashSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFlashSwitchClicked();
            }
        });

        cameraSwitchView = findViewById(R.id.front_back_camera_switcher);
        cameraSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSwitchCameraClicked();
            }
        });

        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecordButtonClicked();
            }
        });

        mediaActionSwitchView = findViewById(R.id.photo_video_camera_switcher);
        mediaActionSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMediaActionSwitchClicked();
            }
        });

        recordDurationText = findViewById(R.id.record_duration_text);
        recordDurationText.setVisibility(View.GONE);

        // Begin with the camera layout hidden and the add-camera button shown; addCamera swaps
        // them once permissions are in place, either right away in the next call or after the
        // permission dialog.
        cameraLayout.setVisibility(View.INVISIBLE);
        addCameraButton.setVisibility(View.VISIBLE);
        onAddCameraClicked();
        // The toggle shows the action a tap would switch to, so video mode displays the photo
        // action and photo mode displays the video action.
        isVideoMode = getIntent().getBooleanExtra("startWithVideo", false);
        if (isVideoMode) {
            mediaActionSwitchView.displayActionWillSwitchPhoto();
        } else {
            mediaActionSwitchView.displayActionWillSwitchVideo();
        }
    }

    // updates the flash icon to match the new flash state
    public void onFlashSwitchClicked() {
        // toggleFlash returns the new flash value: 0 shows the off icon, 1 and 3 the on icon and 2
        // the auto icon, while any other value leaves the icon as it was.
        int flashState = cameraView.toggleFlash();
        switch (flashState) {
            case 0:
                flashSwitchView.displayFlashOff();
                break;
            case 1:
            case 3:
                flashSwitchView.displayFlashOn();
                break;
            case 2:
                flashSwitchView.displayFlashAuto();
                break;
        }
    }

    public void onSwitchCameraClicked() {
        // toggleFacing returns the new facing: 0 shows the back-camera icon and 1 the front-camera
        // icon, while other values leave the icon as it was.
        int cameraFacing = cameraView.toggleFacing();
        switch (cameraFacing) {
            case 0:
                cameraSwitchView.displayBackCamera();
                break;
            case 1:
                cameraSwitchView.displayFrontCamera();
                break;
        }
    }

    public void onSettingsClicked() {
        // The settings button only shows a toast.
        showToast("Showing settings");
    }

    public void onMediaActionSwitchClicked() {
        Utils.log(this.getClass(), "Switching to video :" + !isVideoMode);
        // The icon is set from the mode as it was before the flip, so it again shows what the next
        // tap will switch to; isVideoMode flips afterwards.
        if (isVideoMode) {//if it is video will switch to photo mode
            mediaActionSwitchView.displayActionWillSwitchVideo();
        } else {
            mediaActionSwitchView.displayActionWillSwitchPhoto();
        }
        isVideoMode = !isVideoMode;
    }

    public void onAddCameraClicked() {
        // Collect only the permissions not yet granted, e.g. with just CAMERA granted, the other
        // three are asked for together in one dialog.
        List<String> pendingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
            }
        }
        // When something is missing, addCamera waits for onRequestPermissionsResult; otherwise the
        // camera starts now.
        if (!pendingPermissions.isEmpty())
            ActivityCompat.requestPermissions(this,
                    pendingPermissions.toArray(new String[pendingPermissions.size()]),
                    REQUEST_CAMERA_PERMISSIONS);
        else
            addCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Here permissions is the list that was requested, not the field; if PermissionUtils
        // reports them granted the camera starts, otherwise the activity finishes.
        if (PermissionUtils.hasPermissions(this, permissions)) {
            addCamera();
        } else {
            finish();
        }
    }

    void addCamera() {
        addCameraButton.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.VISIBLE);
        // The null check means a second call, e.g. from the add-camera button, only updates
        // visibility and does not set up or start the camera again.
        if (cameraView == null) {
            cameraView = findViewById(R.id.camera);
            // Focus and method are set before start so the camera opens with them.
            cameraView.setFocus(3);
            cameraView.setMethod(1);
            cameraView.start();
        }
    }

    void onRecordButtonClicked() {
        // In video mode the same button alternates between starting and stopping a recording; in
        // photo mode each press takes one picture.
        if (isVideoMode) {
            Utils.log(getClass(), "is video mode");
            if (!isVideoCapturing) {
                Utils.log(getClass(), "capturing video");
                captureVideo();
            } else {
                Utils.log(getClass(), "stopping video capture");
                stopVideoCapture();
            }
        } else {
            Utils.log(getClass(), "capturing image");
            captureImage();
        }
    }

    void captureVideo() {
        // Records into a new VID_ file in tempSaveDir; the flag is set at once so the next press
        // goes to stopVideoCapture.
        cameraView.captureVideo(CameraUtils.createUniqueFile(tempSaveDir, true));
        isVideoCapturing = true;
        // Mode, flash and facing switches stay hidden until stopVideoCapture shows them again.
        hideControls();
        startTimer();
    }

    void hideControls() {
        mediaActionSwitchView.setVisibility(View.GONE);
        flashSwitchView.setVisibility(View.GONE);
        cameraSwitchView.setVisibility(View.GONE);
    }

    void showControls() {
        mediaActionSwitchView.setVisibility(View.VISIBLE);
        flashSwitchView.setVisibility(View.VISIBLE);
        cameraSwitchView.setVisibility(View.VISIBLE);
    }

    void stopVideoCapture() {
        // After the recording stops, the state flag is cleared, the switches come back and the
        // duration timer is stopped and reset.
        cameraView.stopVideo();
        showToast(R.string.camera_video_saved_toast);
        isVideoCapturing = false;
        showControls();
        stopTimer();
    }

    void captureImage() {
        // The toast appears as soon as the capture is requested; the JPEG is written later, in the
        // callback.
        showToast(R.string.camera_photo_saved_toast);
        cameraView.captureImage(new CameraKitEventCallback<CameraKitImage>() {
            @Override
            public void callback(final CameraKitImage cameraKitImage) {
                try {
                    // The file write runs on a new thread so the callback does not wait on disk
                    // work; a failed write is only printed.
                    new Thread() {
                        public void run() {
                            try {
                                CameraUtils.writeToDisk(cameraKitImage.getJpeg(),
                                        CameraUtils.createUniqueFile(tempSaveDir, false));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void startTimer() {
        // Each tick adds 250 ms to elapsedMillis: four ticks give 1000, shown as 0:01. The first
        // tick runs without delay.
        final long TIME_GAP = 250;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                elapsedMillis += TIME_GAP;
                runOnUiThread(updateDuration);
            }
        };
        // A new Timer for each recording, because a cancelled java.util.Timer cannot be scheduled
        // again.
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0, TIME_GAP);
        recordDurationText.setVisibility(View.VISIBLE);
    }

    /**
     * Resets elapsedMillis so the next recording's display starts from 0:00. Only reached after
     * startTimer, so timer is set.
     */
    void stopTimer() {
        // Cancelling ends the ticks, so elapsedMillis stops growing before it is reset.
        timer.cancel();
        timer = null;
        elapsedMillis = 0;
        recordDurationText.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera that onPause stopped; before addCamera has run there is nothing to
        // start.
        if (cameraView != null)
            cameraView.start();
    }

    @Override
    protected void onPause() {
        // A recording ends with the camera, so it is saved and its timer stopped first.
        if (isVideoCapturing)
            stopVideoCapture();
        // Only a camera that is running gets stopped.
        if (cameraView != null)
            if (cameraView.isStarted())
                cameraView.stop();
        super.onPause();
    }
}
