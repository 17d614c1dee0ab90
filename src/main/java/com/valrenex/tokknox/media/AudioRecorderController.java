/*
 * Records microphone audio as MPEG-4/AAC segments in one file under the app's files directory and
 * collects the raw AAC bytes of each segment in memory. initialize() sets up and prepares a
 * recorder. begin() clears the buffer and starts recording. pause() stops, appends the segment and
 * deletes the file, and resume() prepares a fresh recorder on the same file name. end() stops, can
 * append the last segment, deletes the file and releases. Every stop releases and nulls the
 * MediaRecorder, so each resume has to allocate and configure a new one.
 */
package com.valrenex.tokknox.media;

import android.app.Activity;
import android.media.MediaRecorder;
import android.util.Log;

import com.coremedia.iso.IsoFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioRecorderController {
    /**
     * State codes returned by getState(). The numbers are not in lifecycle order (PREPARED 2 is
     * below STOPPED 3), so compare them for equality only.
     */
    public static final int STATE_STOPPED = 3;
    public static final int STATE_PREPARED  = 2;
    public static final int STATE_STARTED = 5;
    public static final int STATE_PAUSED = 4;

    MediaRecorder recorder = null;
    /**
     * Holds the AAC bytes of every appended segment joined together. It is reset to empty by
     * initialize() and begin().
     */
    byte[] outputAACTrack = null;
    /**
     * Sum of the segment durations in milliseconds, added to by appendAACTrack(). Only begin()
     * resets it; initialize() does not.
     */
    long trackDurationMs = 0;

    private File filesDir;
    File outputFile = null;
    int silentDelay = 0;
    private int state;

    public MediaRecorder getMediaRecorder() {
        return recorder;
    }

    public void initialize(Activity act) {
        Log.v("recorder", "initialize");
        outputAACTrack = new byte[0];
        silentDelay = 0;

        filesDir = act.getFilesDir();
        // A leftover file from an earlier session is removed so that the first segment is written
        // to an empty file.
        File recordingFile = new File(filesDir, "Recording.mp4");
        if (recordingFile.exists()) {
            recordingFile.delete();
        }
        setOutputFile(recordingFile);
        try {
            willPrepare();
        } catch (IllegalStateException e) {
            Log.v("rapntok", "IllegalStateException - "
                    + e.getMessage());
        } catch (IOException e) {
            Log.v("rapntok", "IOException - " + e.getMessage());
        }
    }

    public void willPrepare() throws IllegalStateException, IOException {
        prepare();
    }

    private void prepare() throws IllegalStateException, IOException {
        Log.v("recorder", "prepare");
        // A recorder lasts only until the next stop(), which releases and nulls it. This branch
        // therefore runs on initialize() and on every resume().
        if (recorder == null) {
            recorder = allocateMediaRecorder();
            state = STATE_STOPPED;
        }

        // With no output file, the recorder is left unconfigured and the state is not moved to
        // STATE_PREPARED.
        if (outputFile != null) {
            // Sets 8000 Hz sampling and 13000 bit/s AAC in an MPEG-4 container. appendAACTrack()
            // later parses that container with IsoFile.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(13000);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            state = STATE_PREPARED;
        }
    }

    public void begin() {
        Log.v("recorder", "begin");
        // Clearing the buffer and the duration here starts a new take. resume() skips this step so
        // that segments keep adding up.
        outputAACTrack = new byte[0];
        trackDurationMs = 0;
        // Needs the recorder prepared by initialize(). Once pause() or end() has released it,
        // resume() is the call that prepares a new one.
        recording();
    }

    public void pause() {
        // stop() ends the segment so its file can be parsed, and it also releases the recorder.
        stop();

        try {
            appendAACTrack();
        } catch (FileNotFoundException e) {
            Log.v("rapntok", "Cannot found recorded file - "
                    + e.getMessage());
        } catch (IOException e) {
            Log.v("rapntok", "IOException - " + e.getMessage());
        }

        // delete and re-create record file for pause/resume
        try {
            // The file is removed after its bytes are copied into memory, so the next resume()
            // writes a fresh file under the same name.
            if (outputFile.exists()){
                outputFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the same file name that pause() just removed, then prepares a new recorder before
     * starting. A recorder that fails to prepare is not started, and getState() does not report
     * it started.
     */
    public void resume () {
        silentDelay = 0;
        File recordingFile = new File(filesDir, "Recording.mp4");
        if (recordingFile.exists()) {
            recordingFile.delete();
        }
        setOutputFile(recordingFile);
        try {
            prepare();
            recording();
        } catch (IllegalStateException e) {
            Log.v("rapntok", "IllegalStateException - "
                    + e.getMessage());
        } catch (IOException e) {
            Log.v("rapntok", "IOException - " + e.getMessage());
        }
    }

    public void end(boolean isAppendAAC) {
        Log.v("recorder", "end");
        try {
            // stop() already sets STATE_STOPPED, but only when a recorder exists. This assignment
            // covers the case where none does.
            stop();
            state = STATE_STOPPED;

            // Pass false when pause() has already appended the last segment. That file was
            // deleted, so appending again would only log that it is missing.
            if (isAppendAAC) {
                appendAACTrack();
            }

            // Subclasses can override this to keep the final file; the default removes it.
            if (shouldDeleteOutputFileOnEnd()) {
                outputFile.delete();
            }
            Log.v("rapntok", "appentAACTrack completed - ");
        } catch (FileNotFoundException e) {
            Log.w("Recording--end", "Cannot found recorded file - " + e.getMessage());
        } catch (IOException e) {
            Log.w("Recording--end", "IOException - " + e.getMessage());
        }

        // Also reached after the file errors caught above have been logged, so the recorder is
        // freed in those cases too.
        release();
    }

    protected boolean shouldDeleteOutputFileOnEnd() {
        return true;
    }

    public byte[] getRecordedTrack() {
        return outputAACTrack;
    }

    public long getRecordedTrackDurationMs() {
        return trackDurationMs;
    }

    /**
     * Parses the current output file as MPEG-4, extracts its AAC track through IsoFileHelper and
     * appends it after the bytes already held. Example: with 1000 bytes held and a 400-byte
     * segment, a 1400-byte array is built and the new bytes start at offset 1000. If conversion
     * returns null, nothing is appended, but the segment's duration is still added.
     */
    private void appendAACTrack() throws FileNotFoundException, IOException {
        File recordingFile = getOutputFile();
        if (recordingFile != null && recordingFile.exists()) {
            FileInputStream in = new FileInputStream(recordingFile);
            IsoFile isoFile = new IsoFile(in.getChannel());
            byte[] outputTrack = IsoFileHelper.IsoFileToAACTrack(isoFile);
            if (outputTrack == null) {
                Log.e("rapntok", "Convert to AAC track failed");
                outputTrack = new byte[0];
            }

            byte[] newTrack = new byte[outputAACTrack.length
                    + outputTrack.length];

            System.arraycopy(outputAACTrack, 0, newTrack, 0,
                    outputAACTrack.length);
            System.arraycopy(outputTrack, 0, newTrack,
                    outputAACTrack.length, outputTrack.length);

            outputAACTrack = newTrack;

            trackDurationMs += IsoFileHelper.getTrackDurationMs(isoFile);
            Log.v("rapntok",
                    "appendAACTrack - length = "
                            + outputAACTrack.length);

            Log.v("rapntok", "appendAACTrack - duration = "
                    + trackDurationMs);

            in.close();
        } else {
            Log.e("rapntok", "recordingFile not found "
                    + (recordingFile != null ? recordingFile
                    .getAbsolutePath() : ""));
        }
    }

    protected void setOutputFile(File file) {
        outputFile = file;
    }

    private File getOutputFile() {
        return outputFile;
    }

    private void recording() {
        Log.v("recorder", "recording");
        // STATE_STARTED is set only after start() returns, so a start() that throws leaves the
        // previous state in place.
        recorder.start();
        state = STATE_STARTED;
    }

    private void stop() {
        if (recorder != null) {
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded,
                // for example when stopping right after a start. The exception is logged, and
                // finally still marks the state stopped and releases the recorder.
                recorder.stop();
            } catch (RuntimeException stopException) {
                Log.w("rapntok", stopException.getMessage());
            } finally{
                state = STATE_STOPPED;
                release();
            }
        }
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
            state = STATE_STOPPED;
        }
    }

    MediaRecorder allocateMediaRecorder() {
        MediaRecorder ret = new MediaRecorder();
        state = STATE_STOPPED;
        // On an error, the recorder is released and the field cleared only if it is still the
        // current one, so a late callback cannot free a newer recorder. The state field is left
        // unchanged.
        ret.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder myRecorder, int what, int extra) {
                if (recorder == myRecorder) {
                    recorder.release();
                    recorder = null;
                }
            }
        });
        return ret;
    }

    public int getState() {
        return state;
    }
}
