/*
 * Plays a list of audio files one after another on a single MediaPlayer and reports progress to at
 * most one PlaybackListener. setFiles copies the list and calls play, which resets the player and
 * prepares it asynchronously. onPrepared then starts playback, informs the listener and schedules
 * a 500 ms timer, and onCompletion moves on through nextFile, which wraps round to the first file.
 * isPrepared is false between a reset and onPrepared and after an error, and it gates toggling and
 * timer updates. While no listener is attached, state changes post notification 110, whose buttons
 * come back through onStartCommand as an action extra.
 */
package com.ixravel.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixravel.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {
    private static final String CHANNEL_ID = "audio";

    private MediaPlayer mediaPlayer;
    private ArrayList<File> files;
    private int currentIndex;
    private Timer timer;
    private PlaybackListener listener;
    /**
     * True only once the current file is prepared; play and onError clear it, so togglePlayback
     * and the timer leave a preparing or failed player alone.
     */
    private boolean isPrepared = false;
    /**
     * The action codes double as PendingIntent request codes in buildActionIntent, which keeps the
     * four notification intents distinct.
     */
    private static final int INTENT_ACTION_STOP = 11;
    private static final int INTENT_ACTION_TOGGLE_PLAYBACK = 12;
    private static final int INTENT_ACTION_NEXT = 13;
    private static final int INTENT_ACTION_PREV = 14;
    private LocalBinder mBinder = new LocalBinder();

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (null != listener) {
            listener.onError();
        }
        isPrepared = false;
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, and the list does not advance past a failed file on its own.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (null != listener) {
            listener.onTimerUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The timer is dropped here so onPrepared creates a fresh one for the next track; nextFile
        // then wraps to index 0 after the last file, so the list repeats until stopped.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        nextFile();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        isPrepared = true;
        mediaPlayer.start();
        // With a listener attached, the UI gets the state directly, including a one-based track
        // number; otherwise the notification shows it.
        if (null != listener) {
            listener.onPlay(files.get(currentIndex));
            listener.onTimerUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            listener.onTrackNoUpdate(currentIndex + 1, files.size());
        } else {
            showNotification();
        }
        if (null == timer) {
            timer = new Timer();
        }
        // Fires at once and then every 500 ms on the timer's own background thread.
        timer.scheduleAtFixedRate(getTimerTask(), 0, 500);
    }

    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    // Reports only while the player is actually playing, so a paused or preparing
                    // track sends no time updates.
                    if (isPrepared && null != listener && null != mediaPlayer && mediaPlayer.isPlaying()) {
                        listener.onTimerUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                    }
                } catch (Exception e) {
                    // Caught so that a failure in one tick is logged instead of ending the timer
                    // thread, which would stop all later updates.
                    Crashlytics.logException(e);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Since API 26 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.Music), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Intents without an action extra read as 0, which matches no case, so a plain start
            // changes nothing.
            switch (intent.getIntExtra("action", 0)) {
                case INTENT_ACTION_STOP: {
                    NotificationManagerCompat.from(this).cancel(110);
                    stopSelf();
                }
                break;
                case INTENT_ACTION_TOGGLE_PLAYBACK:
                    togglePlayback();
                    break;
                case INTENT_ACTION_NEXT:
                    nextFile();
                    break;
                case INTENT_ACTION_PREV:
                    previousFile();
                    break;
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    public void togglePlayback() {
        if (!isPrepared) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (null != listener) {
                listener.onPause(files.get(currentIndex));
            } else {
                showNotification();
            }
        } else {
            mediaPlayer.start();
            if (null != listener) {
                listener.onPlay(files.get(currentIndex));
            } else {
                showNotification();
            }
        }
    }


    public void nextFile() {
        // A missing or empty list leaves nothing to play, so the service stops itself.
        if (null == files || files.size() == 0) {
            stopSelf();
            return;
        }
        currentIndex++;
        // Wraps forward: with 3 files, index 2 becomes 3 and then 0.
        if (files.size() <= currentIndex) {
            currentIndex = 0;
        }
        play(files.get(currentIndex));
    }

    public void previousFile() {
        if (null == files || files.size() == 0) {
            stopSelf();
            return;
        }
        currentIndex--;

        // Wraps backward: with 3 files, index 0 becomes -1 and then 2.
        if (currentIndex < 0) {
            currentIndex = files.size() - 1;
        }
        play(files.get(currentIndex));
    }

    public void seek(int position) {
        mediaPlayer.seekTo(position);
    }

    public void reset() {
        mediaPlayer.reset();
    }

    private void play(File file) {
        try {
            // Cleared first so the timer and togglePlayback ignore the player until onPrepared
            // sets it again.
            isPrepared = false;
            // reset returns the player to its idle state, the only state in which setDataSource is
            // accepted.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepareAsync();
            if (null != listener)
                listener.onLoading();
        } catch (Exception e) {
            // A file that cannot be set as the data source is reported as an error, and isPrepared
            // stays false.
            if (null != listener) {
                listener.onError();
            }
        }
    }

    public void removeListener() {
        listener = null;
    }

    private void setListener(PlaybackListener listener) {
        this.listener = listener;
        // Brings a newly attached listener up to date with the current track and state, then
        // removes the notification, since the UI now shows playback.
        if (null != this.listener && null != files) {
            if (files.size() > 0) {
                listener.onTrackNoUpdate(currentIndex + 1, files.size());
                // isPaused is also true while a file is preparing, so a listener attached during
                // loading sees the pause state.
                if (isPaused()) {
                    listener.onPause(files.get(currentIndex));
                } else {
                    listener.onPlay(files.get(currentIndex));
                }
            }
            NotificationManagerCompat.from(this).cancel(110);
        }
    }

    public void setFiles(ArrayList<File> files, int index) {
        // An index past the end falls back to the first file: with 3 files, index 5 becomes 0.
        if (index > files.size() - 1) {
            index = 0;
        }
        // The list is copied, so later changes to the caller's list do not shift playback.
        this.files = new ArrayList<>(files);
        this.currentIndex = index;
        play(files.get(currentIndex));
    }

    public int getNumFiles() {
        return files != null ? files.size() : 0;
    }

    public boolean isPaused() {
        // True not only when paused, but also before preparation and when there is no player.
        return !(isPrepared && null != mediaPlayer && mediaPlayer.isPlaying());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the notification, stops the timer thread and releases the player when the
        // service ends.
        NotificationManagerCompat.from(this).cancel(110);
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isSetup(String folderName) {
        // Tells whether the loaded list came from the folder with this name, judged by the parent
        // directory of its first file.
        return null != files && files.get(0).getParentFile().getName().equals(folderName);
    }


    interface PlaybackListener {
        void onPlay(File file);

        void onPause(File file);

        void onTimerUpdate(int currentPosition, int duration);

        void onTrackNoUpdate(int currentIndex, int size);

        void onLoading();

        void onError();
    }

    class LocalBinder extends Binder {
        /**
         * Binding with a listener registers it and pushes the current state to it; the no-argument
         * form returns the service without changing the listener.
         */
        AudioPlayerService getService(AudioPlayerService.PlaybackListener listener) {
            // Return this instance of AudioPlayerService so clients can call public methods
            AudioPlayerService.this.setListener(listener);
            return AudioPlayerService.this;
        }

        AudioPlayerService getService() {
            return AudioPlayerService.this;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        builder.setTicker(files.get(currentIndex).getName());
        builder.setContentTitle(files.get(currentIndex).getName());

        // Add Prev Action
        final PendingIntent prevIntent = buildActionIntent(INTENT_ACTION_PREV);
        builder.addAction(R.drawable.ic_notif_action_prev, this.getString(R.string.video_player_play_previous),
                prevIntent);

        // The middle action mirrors the state, showing play while paused and pause while playing;
        // both send the toggle action.
        if (isPaused()) {
            // Add PlayAction
            final PendingIntent playIntent = buildActionIntent(INTENT_ACTION_TOGGLE_PLAYBACK);
            builder.addAction(R.drawable.ic_notif_action_play, this.getString(R.string.play),
                    playIntent);
            builder.setOngoing(false);
        } else {
            // Add Pause Action
            final PendingIntent pauseIntent = buildActionIntent(INTENT_ACTION_TOGGLE_PLAYBACK);
            builder.addAction(R.drawable.ic_notif_action_pause, this.getString(R.string.pause),
                    pauseIntent);
            // Ongoing while playing, so it cannot be swiped away; once paused it can be, and the
            // swipe fires the stop intent set just below, which stops the service.
            builder.setOngoing(true);
        }
        final PendingIntent actionStopIntent = buildActionIntent(INTENT_ACTION_STOP);
        builder.setDeleteIntent(actionStopIntent);
        // Add Next Action
        final PendingIntent nextIntent = buildActionIntent(INTENT_ACTION_NEXT);
        builder.addAction(R.drawable.ic_notif_action_next, this.getString(R.string.video_player_play_next),
                nextIntent);

        builder.setSmallIcon(R.mipmap.ic_launcher);

        // The action the launcher entries declare.
        final Intent actionIntent = new Intent("com.example.hideitpro.launch");
        // Tapping the notification starts the activity for this action in a new task, clearing
        // whatever task was there.
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builder.setAutoCancel(false);
        builder.setContentIntent(PendingIntent.getActivity(this, 12, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManagerCompat.from(this).notify(110, builder.build());
    }

    private PendingIntent buildActionIntent(int action) {
        final Intent intent = new Intent(this, AudioPlayerService.class);
        intent.putExtra("action", action);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
        // code, and the request code is the action itself.
        return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
