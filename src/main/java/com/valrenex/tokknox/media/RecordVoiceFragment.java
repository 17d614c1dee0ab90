/*
 * Drives a single-button voice memo UI. The first press records into a new file in the temporary
 * directory, later presses play that file back, and the delete button removes it so the next press
 * records again. Which action a press takes follows from three fields: recorder is non-null only
 * while recording, mediaPlayer only while playing, and voiceFile while a recording exists. Each
 * transition updates the views and reports to the host activity through
 * OnRecordingStateChangedListener. Playback prepares asynchronously: onPrepared starts it, and a
 * Timer then polls the position twice a second. onStop and state saving end any recording or
 * playback in progress.
 */
package com.valrenex.tokknox.media;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.messaging.ChatAudioRecorderController;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * A fragment to record voice. It supports:
 * <ol>
 * <li> A button to start/stop recording </li>
 * <li> A delete button to remove the recorded voice </li>
 * <li> Playback is supported by using the record button to start/stop the playback. Reference the list of UI elements below </li>
 * </ol>
 * 
 * UI Elements:
 * <ul>
 * <li> recordBtn - the recording button </li>
 * <li> deleteBtn - the delete button </li>
 * <li> duration - the text to show the duration of the recorded voice </li>
 * <li> timeElapsed - the text to show the time elapsed during playback </li>
 * <li> recordingIndicator - the text used to signal that recording is on-going </li>
 * <li> playbackPosition - a progressbar to show the current location of playback in seconds </li>
 * </ul>
 */
public class RecordVoiceFragment extends Fragment implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    
    /**
     * Implemented by the host activity, since onAttach casts the activity to it. Each callback
     * receives this fragment and the current file URI.
     */
    public static interface OnRecordingStateChangedListener {
        void onRecordingStarted(RecordVoiceFragment fragment, Uri audioFileUri);
        void onVoiceRecorded(RecordVoiceFragment fragment, Uri audioFileUri, long voiceDurationMs);
        void onVoiceRejected(RecordVoiceFragment fragment, Uri audioFileUri);
        void onPlaybackStarted(RecordVoiceFragment fragment, Uri audioFileUri);
        void onPlaybackStopped(RecordVoiceFragment fragment, Uri audioFileUri);
    }
    private static final String TAG = "RecordVoiceFragment";
    /**
     * Bundle keys for the recording's URI and the progress bar maximum, which must survive
     * fragment recreation.
     */
    private static final String STATE_KEY_VOICE_FILE = "RecordVoiceFragment.VoiceFile";
    private static final String STATE_KEY_VOICE_FILE_DURATION_MS = "RecordVoiceFragment.VoiceFileDurationMs";
    /**
     * Used as both the delay and the period of the polling timer, so the position is checked twice
     * per second.
     */
    private static final int PLAYBACK_TIME_UPDATE_INTERVAL_MS = 500;
    
    /**
     * Non-null only between startRecording and stopRecording; onClick uses its nullity to choose
     * what the record button does.
     */
    private ChatAudioRecorderController recorder;
    private OnRecordingStateChangedListener stateChangeListener;
    /**
     * Set when recording starts, cleared on delete and restored in onCreate; while it is non-null
     * the record button plays instead of recording.
     */
    private Uri voiceFile;
    /**
     * Non-null from startPlayback until stopPlayback releases it; the player callbacks compare
     * against it to ignore events from a released player.
     */
    private MediaPlayer mediaPlayer;
    private ImageButton recordBtn;
    private ImageButton deleteBtn;
    private TextView durationText;
    private TextView timeElapsedText;
    private ProgressBar playbackPosition;
    private TextView recordingIndicator;
    /**
     * Created in onPrepared once playback really starts, and cancelled and cleared in
     * stopPlayback.
     */
    private Timer playbackProgressTimer;
    private AudioWaveView audioWaveView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnRecordingStateChangedListener.
        this.stateChangeListener = (OnRecordingStateChangedListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(null != savedInstanceState) {
            // Only the URI is restored here; the saved bar maximum is applied in onCreateView,
            // because the progress bar does not exist yet.
            this.voiceFile = savedInstanceState.getParcelable(STATE_KEY_VOICE_FILE);
        }
    }    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_record_voice, container, false);
        
        this.recordBtn = (ImageButton)layout.findViewById(R.id.recordBtn);
        this.recordBtn.setOnClickListener(this);
        this.deleteBtn = (ImageButton)layout.findViewById(R.id.deleteBtn);
        this.deleteBtn.setOnClickListener(this);
        this.playbackPosition = (ProgressBar)layout.findViewById(R.id.playbackPosition);
        this.timeElapsedText = (TextView)layout.findViewById(R.id.timeElapsed);
        this.durationText = (TextView)layout.findViewById(R.id.duration);
        this.recordingIndicator = (TextView)layout.findViewById(R.id.recordingIndicator);
        this.audioWaveView = (AudioWaveView)layout.findViewById(R.id.audioWaveView);
        this.audioWaveView.setWaveColor(getResources().getColor(R.color.fragment_new_alert_wave_color)); 
        
        if(null != savedInstanceState) {
            // Restore max duration
            final long lastDurationMs = savedInstanceState.getLong(STATE_KEY_VOICE_FILE_DURATION_MS,-1);
            // The default of -1 means nothing was saved, which happens when there was no
            // recording.
            if(-1 != lastDurationMs) {
                this.playbackPosition.setMax((int)lastDurationMs);
            }
        }
        
        return layout;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The UI is rebuilt from voiceFile alone: with a recording, the playback controls are
        // shown reset to zero; without one, they are hidden.
        if(null != this.voiceFile) {
            // The partially initialized view is restored here, we just need to restore UI state
            this.playbackPosition.setVisibility(View.VISIBLE);
            this.playbackPosition.setProgress(0);
            this.deleteBtn.setVisibility(View.VISIBLE);
            this.recordBtn.setImageResource(R.drawable.button_record_alert_play);
            this.durationText.setVisibility(View.VISIBLE);
            // The progress bar max is kept in seconds
            this.durationText.setText(formatTimeElapsed(this.playbackPosition.getMax() * 1000L));
            this.timeElapsedText.setVisibility(View.VISIBLE);
            this.timeElapsedText.setText(formatTimeElapsed(0));
        } else {
            this.playbackPosition.setVisibility(View.INVISIBLE);
            this.deleteBtn.setVisibility(View.INVISIBLE);
            this.durationText.setVisibility(View.INVISIBLE);
            this.timeElapsedText.setVisibility(View.INVISIBLE);
        }
    }
        
    @Override
    public void onStop() {
        super.onStop();
        
        // Ends an active recording so it does not outlive the visible fragment; stopRecording also
        // reports the finished recording to the listener.
        if(null != this.recorder) {
            TokKnoxLog.i(TAG, "Stopping currrent recording in Activity.onStop()...");
            stopRecording();
        }
        
        if(null != this.mediaPlayer) {
            TokKnoxLog.i(TAG, "Stopping current media playback in Activity.onStop()...");
            stopPlayback();
        } 
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stopping first means the saved maximum reflects the finished recording, because
        // stopRecording sets the bar maximum from the recorded duration.
        if(null != this.recorder) {
            TokKnoxLog.i(TAG, "Stopping currrent recording in Activity.onStop()...");
            stopRecording();
        }
        
        if(null != this.mediaPlayer) {
            TokKnoxLog.i(TAG, "Stopping current media playback in Activity.onStop()...");
            stopPlayback();
		}
        
        if(null != this.voiceFile) {
            outState.putParcelable(STATE_KEY_VOICE_FILE, this.voiceFile);
            // The value saved is the bar maximum in whole seconds, which onCreateView later
            // restores with setMax.
            outState.putLong(STATE_KEY_VOICE_FILE_DURATION_MS, this.playbackPosition.getMax());
        }
    }

    @Override
    public void onClick(View v) {
        if(v == this.recordBtn) {
            // A recorder alone means stop recording, a player alone means stop playback, and
            // neither means play an existing file or otherwise record a new one.
            if(null != this.recorder && null == this.mediaPlayer) {
                stopRecording();
            } else if(null != this.mediaPlayer && null == this.recorder) {
                stopPlayback();
            } else if(null == this.recorder && null == this.mediaPlayer) {
                if(null != this.voiceFile) {
                    // The icon and the delete button change only when the start succeeded, so a
                    // failed start leaves the idle UI unchanged.
                    if(startPlayback()) {
                        this.recordBtn.setImageResource(R.drawable.button_record_alert_stop);
                        this.deleteBtn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if(startRecording()) {
                        this.recordBtn.setImageResource(R.drawable.button_record_alert_stop);
                        this.deleteBtn.setVisibility(View.INVISIBLE);
                        this.recordingIndicator.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // This case should never happen as there should be either one or none of the recorder and mediaPlayer running, not both at the same time
                TokKnoxLog.e(TAG, "Both recorder and mediaPlayer exist at the time of clicking the record button?");
            }
        } else if(v == this.deleteBtn) {
            // Clear UI state
            this.recordBtn.setImageResource(R.drawable.button_record_alert);
            this.deleteBtn.setVisibility(View.INVISIBLE);
            this.playbackPosition.setVisibility(View.INVISIBLE);
            this.timeElapsedText.setVisibility(View.INVISIBLE);
            this.durationText.setVisibility(View.INVISIBLE);
            
            // The file is deleted only if it is still on disk, and a failed deletion is only
            // logged. voiceFile is cleared either way, so the next record press starts a new
            // recording.
            if(null != this.voiceFile) {
                // Delete the audio file
                final File attach = new File(this.voiceFile.getPath());
                if(attach.exists()) {
                    final boolean succeeded = attach.delete();
                    TokKnoxLog.i(TAG,"Deletion of current audio attachment file %s %s.", attach.getAbsolutePath(), (succeeded) ? "succeeded" : "failed");
                }
                this.voiceFile = null;
                this.stateChangeListener.onVoiceRejected(this, this.voiceFile);
            } else {
                TokKnoxLog.w(TAG,"No current audio attachment, deletion skipped.");
            }
        }
    }

    /**
     * Returns true only when a new recorder was started; returns false when one is already running
     * or the output file could not be created.
     */
    private boolean startRecording() {
        boolean result = true;
        
        if(null == this.recorder) {
            // Name the output file after the current UTC time and create it in the temporary files directory
            final String outputFilename;
            {
                // The pattern gives the UTC date, a 'T', then hours, minutes and seconds without
                // separators. Locale.US keeps the digits ASCII whatever the device locale.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                outputFilename = df.format(new Date()) + ".mp4";
            }
            File outputFile = null;
            try {
                final File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(this.getActivity());
                if(null != tempDir) {
                    final File f = new File(tempDir, outputFilename);
                    // createNewFile returns false when the file already exists. A second recording
                    // within the same UTC second therefore gets no output file, and startRecording
                    // returns false.
                    if(f.createNewFile()) {
                        outputFile = f;
                    }   
                }
            } catch(Exception e) {
                e.printStackTrace();
            } 
            
            if(null != outputFile) {
                // Set before recording begins, so that onRecordingStarted already receives the URI
                // of the file being written.
                this.voiceFile = Uri.fromFile(outputFile);
                TokKnoxLog.d(TAG, "Audio recording will be saved to %s", outputFile.getAbsolutePath());
                
                // The recorder is given the file and initialized before begin is called; the wave
                // view then animates from the recorder's MediaRecorder.
                this.recorder = new ChatAudioRecorderController();
                this.recorder.setOutputFileLocation(outputFile);
                this.recorder.initialize(this.getActivity());
                this.recorder.begin();
                this.audioWaveView.startAnimating(this.recorder.getMediaRecorder());
                this.stateChangeListener.onRecordingStarted(this, this.voiceFile);
            } else {
                TokKnoxLog.e(TAG,"Failed to create temporary file to record voice!");
                result = false;
            }
            
        } else {
            TokKnoxLog.w(TAG, "Recording already started as recorder is non-null!");
            result = false;
        }
        
        return result;
    }
    
    /**
     * Hides the indicator even when there is no recorder. Otherwise it ends the recording, turns
     * the button into play and sizes the progress bar to the recording in whole seconds.
     */
    private void stopRecording() {
        // Clear UI
        this.recordingIndicator.setVisibility(View.INVISIBLE);
        
        if(null == this.recorder) {
            TokKnoxLog.w(TAG, "Recording already stopped as recorder is null!");
        } else {
            this.recorder.end(true);
            long durationInMs = this.recorder.getRecordedTrackDurationMs();
            TokKnoxLog.d(TAG, "Recorded voice length: %d ms", durationInMs);
            
            this.recorder = null;
            this.audioWaveView.stopAnimating();
            
            // Update UI
            this.recordBtn.setImageResource(R.drawable.button_record_alert_play);
            this.deleteBtn.setVisibility(View.VISIBLE);
            this.playbackPosition.setVisibility(View.VISIBLE);
            // Truncates to whole seconds: 65,432 ms gives a maximum of 65, while durationText
            // shows "01:05" from the full milliseconds.
            long durationInSec = durationInMs/1000;
            
            // Set upper bound of max as int
            this.playbackPosition.setMax(((durationInSec > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)durationInSec));
            this.playbackPosition.setProgress(0);
            this.timeElapsedText.setVisibility(View.VISIBLE);
            this.timeElapsedText.setText(formatTimeElapsed(0));
            this.durationText.setVisibility(View.VISIBLE);
            this.durationText.setText(formatTimeElapsed(durationInMs));
            
            // The listener receives the duration in full milliseconds, not the truncated seconds.
            this.stateChangeListener.onVoiceRecorded(this, this.voiceFile, durationInMs);
        }
    }

    /**
     * Needs a non-null voiceFile, which onClick checks first. Returns true when a player is
     * preparing or already exists, and false when the file is missing or the setup throws; audio
     * only begins later in onPrepared.
     */
    private boolean startPlayback() {
        boolean result = false;
        
        // Create the media player from the recorded voice file
        final File audioFile = new File(this.voiceFile.getPath());
        if(!audioFile.exists()) {
            TokKnoxLog.e(TAG,"Audio attachment does not exist when trying to start playback!");
        } else {
            if(null != this.mediaPlayer) {
                TokKnoxLog.w(TAG,"Media player already started for playbacck.");
                result = true;
            } else {
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setOnErrorListener(this);
                this.mediaPlayer.setOnPreparedListener(this);
                this.mediaPlayer.setOnCompletionListener(this);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                Exception error = null;
                try {
                    this.mediaPlayer.setDataSource(this.getActivity(), Uri.fromFile(audioFile));
                    // prepareAsync returns at once, and onPrepared or onError follows on this
                    // fragment.
                    this.mediaPlayer.prepareAsync();
                } catch(IllegalArgumentException e) {
                    error = e;
                } catch(SecurityException e) {
                    error = e;
                } catch(IllegalStateException e) {
                    error = e;
                } catch(IOException e) {
                    error = e;
                }

                // On failure the half-set-up player is released and the field cleared, so the next
                // press can try again.
                if(null != error) {
                    TokKnoxLog.e(TAG, "Failed to prepare media player for playback, exception: %s", error);
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                } else {
                    // Fires when preparation begins, before onPrepared actually starts the audio.
                    this.stateChangeListener.onPlaybackStarted(this, this.voiceFile);
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Callers check that mediaPlayer is non-null first. stop throws IllegalStateException if the
     * player never finished preparing, for example when it is stopped while still preparing; the
     * finally block releases the player either way.
     */
    private void stopPlayback() {
        try {
            this.mediaPlayer.stop();
        } catch(IllegalStateException e) {
            TokKnoxLog.w(TAG, "Failed to stop playback. Exception: %s", e);
        } finally {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        
        // The timer is still null if playback stops before onPrepared ran. cancel ends future
        // ticks, and purge drops the cancelled task from the queue.
        if(null != this.playbackProgressTimer) {
            this.playbackProgressTimer.cancel();
            this.playbackProgressTimer.purge();
            this.playbackProgressTimer = null;
        }
        
        // Clear UI
        this.recordBtn.setImageResource(R.drawable.button_record_alert_play);
        this.deleteBtn.setVisibility(View.VISIBLE);
        this.playbackPosition.setProgress(0);
        this.timeElapsedText.setText(formatTimeElapsed(0L));
        
        // State event
        this.stateChangeListener.onPlaybackStopped(this, this.voiceFile);
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The identity check ignores callbacks from a player that was already released and
        // replaced.
        if(this.mediaPlayer == mp) {
            try {
                this.mediaPlayer.start();
                this.playbackProgressTimer = new Timer();
                // The first tick comes 500 ms after start, and later ticks every 500 ms after
                // that.
                this.playbackProgressTimer.scheduleAtFixedRate(new UpdatePlaybackTimeTask(), PLAYBACK_TIME_UPDATE_INTERVAL_MS, PLAYBACK_TIME_UPDATE_INTERVAL_MS);
            } catch(IllegalStateException e) {
                TokKnoxLog.e(TAG, "onPrepared callback invoked at the wrong state, exception: %s", e);
            }
        } else {
            TokKnoxLog.w(TAG, "onPrepared() callback called with different instance of media player. Perhaps it arrives too late?");
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(this.mediaPlayer == mp) {
            TokKnoxLog.i(TAG, "Playback completed.");
            // Resets the bar and the elapsed text to zero and shows the delete button again.
            stopPlayback();
        } else {
            TokKnoxLog.w(TAG, "onCompletion() callback called with different instance of media player. Perhaps it arrives too late?");
        }
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean result = false;
        
        // Returning false for the current player lets MediaPlayer go on to call onCompletion,
        // which stops and releases it. Returning true for a stale player suppresses that call.
        if(this.mediaPlayer == mp) {
            TokKnoxLog.e(TAG, "Error from media player, what: %d, extra: %d", what, extra);
        } else {
            TokKnoxLog.w(TAG, "onError() callback called with different instance of media player. Perhaps it arrives too late?");
            // Avoid invoking more call backs
            result = true;
        }
        
        return result;
    }
     
    /**
     * Pads minutes and seconds to two digits; for example, 75,000 ms gives "01:15".
     */
    private static String formatTimeElapsed(long milliseconds) {
        return DurationFormatUtils.formatDuration(milliseconds, "mm:ss", true);
    }
    
    /**
     * Runs on the Timer's thread, so the view updates are posted to the UI thread, since views may
     * only be touched there.
     */
    private class UpdatePlaybackTimeTask extends TimerTask {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                // Each tick creates a new Runnable, so lastPos starts at zero every time and the
                // check skips only positions under one second.
                private int lastPos;
                @Override
                public void run() {
                    if(null != mediaPlayer) {
                        final int curPosMs = mediaPlayer.getCurrentPosition();
                        // Whole seconds match the progress bar's scale: 2,700 ms gives 2.
                        final int curPos = curPosMs/1000;
                        if(curPos > lastPos) {
                            playbackPosition.setProgress(curPos);
                            timeElapsedText.setText(formatTimeElapsed(curPosMs));
                            lastPos = curPos;
                        }
                    } else {
                        TokKnoxLog.i(TAG, "Playback already stopped. No need to update playback time.");
                    }
                }});
        }
    }
}
