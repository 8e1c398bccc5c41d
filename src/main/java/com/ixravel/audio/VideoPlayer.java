/*
 * Plays one video file full screen and lets the user step to the previous or next video in a list
 * around it. onCreate reads the path from the extra that getPlayerIntent sets. It then calls
 * setIndex, which takes the shared list in SingleTon.videoFiles or, when that is null, scans the
 * file's folder through scanFolder, and records the file's position in current and the list size
 * in totalVideos. The controller's previous/next buttons and the error dialog both go through
 * viewNext and viewPrev. These share current, totalVideos and videoFiles, and change nothing
 * unless there are at least two videos.
 */
package com.ixravel.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.R;
import com.ixravel.objects.SingleTon;
import com.ixravel.util.ActivityLogoutNoTitle;
import com.dalsanex.fileutils.FileUtils;
import com.ixravel.utils.loader.MediaFile;

import java.io.File;
import java.util.ArrayList;

public class VideoPlayer extends ActivityLogoutNoTitle {
    VideoView videoHolder;
    private Spinner afterVideoEndsSetting;
    private String videoPath;
    /**
     * Playlist that current indexes into, either taken as it is from SingleTon.videoFiles or built
     * by scanFolder.
     */
    private ArrayList<VideoFile> videoFiles;
    private int current = 0;
    /**
     * Stays 0 when no list could be obtained, which turns off stepping both in the controller and
     * in the error dialog.
     */
    private int totalVideos = 0;

    /**
     * The "videopath" key has to match the one onCreate reads, and the path is later compared with
     * VideoFile.filePath in setIndex.
     */
    public static Intent getPlayerIntent(Context c, String videoPath) {
        Intent videoPlayer = new Intent(c, VideoPlayer.class);
        videoPlayer.putExtra("videopath", videoPath);
        return videoPlayer;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Keeps the display from dimming and locking on the device timeout while the video plays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_player);
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videopath");
        // This must run before the MediaController is built, because totalVideos decides whether
        // previous/next buttons get listeners.
        setIndex();
        try {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            videoHolder = findViewById(R.id.VideoView01);
            videoHolder.setVideoPath(videoPath);
            MediaController mediaController = new MediaController(this);
            // With one video or none, no previous/next listeners are attached to the controller,
            // so its stepping buttons are not wired up.
            if (totalVideos > 1) {
                // MediaController takes the next listener first and the previous listener second,
                // which is why viewNext comes before viewPrev here.
                mediaController.setPrevNextListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewNext();

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPrev();

                    }
                });
            }
            videoHolder.setMediaController(mediaController);
            videoHolder.requestFocus();
            videoHolder.start();
            videoHolder.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    showError();
                    // Returning true marks the error as handled, so VideoView neither shows its
                    // own error dialog nor reports completion.
                    return true;
                }
            });
        } catch (Exception e) {
            // Any exception while setting up the view closes the activity instead of leaving an
            // empty player on screen.
            finish();
        }
    }

    /**
     * Lets the user get past a file that cannot be played. With fewer than two videos, Previous
     * and Next only dismiss the dialog and the failed video stays loaded, while Exit closes the
     * player.
     */
    private void showError() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        try {
            // This throws when no list was found or current is out of range, and the message then
            // falls back to an empty file name.
            builder.setMessage(getString(R.string.video_player_cannot_play_video, videoFiles.get(current).fileName));
        } catch (Exception e) {
            e.printStackTrace();
            builder.setMessage(getString(R.string.video_player_cannot_play_video, ""));
        }
        builder.setPositiveButton(R.string.video_player_play_previous, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewPrev();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.video_player_play_next, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewNext();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.video_player_exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Wraps around at the end, e.g. with 3 videos current 2 becomes 0.
     */
    private void viewNext() {
        if (totalVideos > 1) {//there is more than one video
            if (current < totalVideos - 1) {
                current = current + 1;
            } else {
                current = 0;
            }
            // Playback is stopped first so the old player is released before the new path is
            // loaded.
            videoHolder.stopPlayback();
            videoHolder.setVideoPath(videoFiles.get(current).filePath);
            videoHolder.start();
        }
    }


    /**
     * Wraps around at the start, e.g. with 3 videos current 0 becomes 2.
     */
    private void viewPrev() {
        if (totalVideos > 1) {//there is more than one video
            if (current > 0) {
                current = current - 1;
            } else {
                current = totalVideos - 1;
            }
            videoHolder.stopPlayback();
            videoHolder.setVideoPath(videoFiles.get(current).filePath);
            videoHolder.start();
        }
    }

    /**
     * Leaves current at 0 when the path is not in the list, and totalVideos at 0 when there is no
     * list.
     */
    private void setIndex() {
        try {
            // A list already held in SingleTon takes precedence over scanning the folder, so
            // stepping then follows that list's contents and order.
            videoFiles = SingleTon.videoFiles;
            if (videoFiles == null) {
                // new File(null) throws NullPointerException when the intent carried no path, and
                // the catch below then leaves totalVideos at 0.
                scanFolder(new File(videoPath).getParentFile());
            }
            if (videoFiles == null) {
                return;
            }
            totalVideos = videoFiles.size();
            for (int i = 0, count = videoFiles.size(); i < count; i++) {
                // This is an exact string match, so a path written differently from filePath
                // leaves current at 0.
                if (videoFiles.get(i).filePath.equals(videoPath)) {
                    current = i;
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces videoFiles with the files directly in the folder that MediaFile recognises by name
     * as video, in the order File.list gives, which is not guaranteed. The list is created before
     * the scan, so a null folder or a failed listing leaves an empty list rather than null.
     */
    public void scanFolder(File file) {
        try {
            videoFiles = new ArrayList<VideoFile>();
            if (file != null) {
                String list[] = file.list(FileUtils.Filters.nonHiddenFileNameFilter());
                // File.list returns null when the folder cannot be read.
                if (list != null)
                    for (String s : list) {
                        MediaFile.MediaFileType mediaFileType = MediaFile.getFileType(s);
                        if (mediaFileType != null && MediaFile.isVideoFileType(mediaFileType.fileType)) {
                            videoFiles.add(new VideoFile(new File(file, s)));
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
