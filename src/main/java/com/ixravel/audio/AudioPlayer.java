/*
 * Shows playback controls for the bound audio service and mirrors its state on screen. onStart
 * binds to AudioPlayerService, and the connection hands this fragment to the service as its
 * PlaybackListener, so the service pushes play, pause, loading, error, time and track-number
 * events back here. Taps on the buttons and drags on the seek bar go the other way, as direct
 * calls on the service. Every callback posts its view changes to a main-looper Handler, because
 * the service may call in from its timer thread. onStop detaches the listener and unbinds, after
 * which the service reports later state changes through a notification instead.
 */
package com.ixravel.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;

public class AudioPlayer extends Fragment implements AudioPlayerService.PlaybackListener, View.OnClickListener {

    static {
        // Runs once when the class loads, before any view is inflated, so that AppCompat can load
        // the vector drawables used by the layout and buttons from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ImageButton playBtn, nextBtn, prevBtn;
    private TextView titleTextView, currentTimeTextView, totalTimeTextView, tracksCounterTextView;
    private SeekBar seekBar;
    private ProgressBar loadingView;
    private View errorView;
    private Handler handler;
    /**
     * Set only while bound; it is null before onServiceConnected and after a disconnect, which is
     * why every use of it is null-checked.
     */
    AudioPlayerService audioPlayer;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioPlayerService, cast the IBinder and get the service instance
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
            // Passing this fragment registers it as the service's listener; if a list is loaded,
            // the service at once reports the current track number and play or pause state, so the
            // views catch up with playback that began earlier.
            audioPlayer = binder.getService(AudioPlayer.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference turns later button taps and seeks into no-ops rather than
            // calls on a dead service.
            audioPlayer = null;
        }
    };

    Drawable pauseDrawable, playDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_player, container, false);
        pauseDrawable = VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_pause, getActivity().getTheme());
        playDrawable = VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_play, getActivity().getTheme());
        playBtn = v.findViewById(R.id.playBtn);
        playBtn.setOnClickListener(this);

        nextBtn = v.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(this);

        prevBtn = v.findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(this);

        // The host activity must implement AudioPlayerInterface; with any other host, this cast
        // throws when dismiss is tapped.
        v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AudioPlayerInterface) getActivity()).onAudioPlayerDismiss();
            }
        });

        titleTextView = v.findViewById(R.id.titleTextView);
        currentTimeTextView = v.findViewById(R.id.currentTimeTextView);
        totalTimeTextView = v.findViewById(R.id.totalTimeTextView);
        tracksCounterTextView = v.findViewById(R.id.tracksCounterTextView);

        // onTimerUpdate sets the bar's max to the track duration in milliseconds, so a dragged
        // progress value is a millisecond position passed straight to seek.
        seekBar = v.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is true only for user drags. setProgress from onTimerUpdate also fires this
                // callback, so without the check every timer tick would seek the track.
                if (null != audioPlayer && fromUser) {
                    audioPlayer.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        loadingView = v.findViewById(R.id.progressBar1);
        errorView = v.findViewById(R.id.errorView);
        // Main-looper handler through which every listener callback below reaches the views, since
        // timer updates arrive off the UI thread.
        handler = new Handler(Looper.getMainLooper());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to AudioPlayerService
        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != audioPlayer) {
            // Dropping the listener before unbinding makes the service fall back to
            // showNotification for later play, pause and prepare events.
            audioPlayer.removeListener();
        }
        // Unbind from the service
        getActivity().unbindService(mConnection);
    }

    @MainThread
    @Override
    public void onPlay(final File file) {
        // Shows the pause icon because the track is now playing, and clears any loading or error
        // state left by onLoading or onError.
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(FileUtils.IO.getTitle(file.getName()));
                playBtn.setImageDrawable(pauseDrawable);
                playBtn.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                // With a single file, next and previous would only restart the same track, so they
                // are hidden; a null service also lands in the else branch and shows them.
                if (null != audioPlayer && audioPlayer.getNumFiles() == 1) {
                    prevBtn.setVisibility(View.GONE);
                    nextBtn.setVisibility(View.GONE);
                } else {
                    prevBtn.setVisibility(View.VISIBLE);
                    nextBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @MainThread
    @Override
    public void onPause(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(FileUtils.IO.getTitle(file.getName()));
                playBtn.setImageDrawable(playDrawable);
                playBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called every 500 ms by the service timer while playing, and when a track is prepared; both
     * values are milliseconds.
     */
    @Override
    public void onTimerUpdate(final int currentTime, final int totalTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentTimeTextView.setText(formatDuration(currentTime));
                totalTimeTextView.setText(formatDuration(totalTime));
                seekBar.setMax(totalTime);
                seekBar.setProgress(currentTime);
            }
        });
    }

    @Override
    public void onTrackNoUpdate(final int currentTrack, final int totalTracks) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // File.separator is the slash on Android, so track 3 of 10 reads 3/10; the service
                // passes a one-based track number.
                tracksCounterTextView.setText(currentTrack + File.separator + totalTracks);
            }
        });
    }


    @MainThread
    @Override
    public void onLoading() {
        // Hides all three buttons while the next track prepares, so nothing can be tapped until
        // onPlay or onError restores them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.GONE);
                playBtn.setVisibility(View.GONE);
                prevBtn.setVisibility(View.GONE);
            }
        });
    }

    @MainThread
    @Override
    public void onError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Play is hidden because togglePlayback ignores an unprepared player, but next and
                // previous stay so the user can move past the failing file.
                loadingView.setVisibility(View.GONE);
                playBtn.setVisibility(View.GONE);
                nextBtn.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                prevBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Turns milliseconds into clock text. For example, 125000 is 125 seconds and gives 02:05,
     * while 3725000 is 3725 seconds, reaches the hour branch and gives 1:02:05.
     */
    private String formatDuration(long milli) {

        final long totalSeconds = milli / 1000;
        if (totalSeconds < 3600) {
            //less than an hour so dont show hours in duration
            final long mins = totalSeconds % 3600 / 60;
            final long seconds = totalSeconds % 60;

            return String.format("%02d:%02d", mins, seconds);
        } else {
            // show complete duration
            final long hours = totalSeconds / 3600;
            final long mins = totalSeconds % 3600 / 60;
            final long seconds = totalSeconds % 60;

            return String.format("%d:%02d:%02d", hours, mins, seconds);
        }
    }

    @MainThread
    @Override
    public void onClick(View v) {
        // Each button calls the service directly; taps made before the binding completes do
        // nothing.
        switch (v.getId()) {
            case R.id.playBtn:
                if (null != audioPlayer) {
                    audioPlayer.togglePlayback();
                }
                break;

            case R.id.nextBtn:
                if (null != audioPlayer) {
                    audioPlayer.nextFile();
                }
                break;

            case R.id.prevBtn:
                if (null != audioPlayer) {
                    audioPlayer.previousFile();
                }
                break;
        }
    }

    /**
     * Must be implemented by the activity hosting this fragment; the dismiss button calls it to
     * close the player.
     */
    interface AudioPlayerInterface {
        void onAudioPlayerDismiss();
    }
}
