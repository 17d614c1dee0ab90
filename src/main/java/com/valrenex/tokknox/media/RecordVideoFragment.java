/*
 * Records a video with the device camera inside a fragment and hands the recorded file path to the
 * hosting activity. On resume, OpenCameraTask opens a camera off the main thread; when it delivers
 * one, a preview view is added and the record controls are shown. Pressing record builds and
 * prepares a MediaRecorder against that camera and preview. Stopping by hand, or reaching the
 * duration or size limit reported through onInfo, releases the recorder, relocks the camera and
 * offers accept or reject. Accept passes the path to the activity's OnVideoRecordedListener and
 * reject deletes the file, while onPause tears everything down and discards any recording in
 * progress.
 */
package com.valrenex.tokknox.media;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.IOException;

public class RecordVideoFragment extends Fragment implements View.OnClickListener, MediaRecorder.OnInfoListener {

    /**
     * These keys are used both for the fragment arguments and for the saved instance state bundle.
     */
    public static final String	ARGS_KEY_OUTPUT_FILE = "com.valrenex.tokknox.media.RecordVideoFragment.outputFile";
    public static final String	ARGS_KEY_OUTPUT_WIDTH = "com.valrenex.tokknox.media.RecordVideoFragment.outputWidth";
    public static final String	ARGS_KEY_OUTPUT_HEIGHT = "com.valrenex.tokknox.media.RecordVideoFragment.outputHeight";
    public static final String	ARGS_KEY_MAX_OUTPUT_FILE_SIZE = "com.valrenex.tokknox.media.RecordVideoFragment.outputMaxFileSize";
    public static final String	ARGS_KEY_MAX_DURATION = "com.valrenex.tokknox.media.RecordVideoFragment.outputMaxDuration";

    private static final int	DEFAULT_OUTPUT_WIDTH = 640;
    private static final int	DEFAULT_OUTPUT_HEIGHT = 480;
    private static final int	DEFAULT_VIDEO_FRAME_PER_SECOND = 30;
    private static final int	DEFAULT_VIDEO_BITRATE = 1000000;
    /**
     * 1024 * 1024 = 1,048,576 bytes, the cap passed to MediaRecorder.setMaxFileSize.
     */
    private static final long	DEFAULT_MAX_OUTPUT_FILE_SIZE = 1024 * 1024;
    /**
     * In milliseconds, so 30 seconds, the cap passed to MediaRecorder.setMaxDuration.
     */
    private static final int	DEFAULT_MAX_DURATION = 30000;

    private static final String	TAG = "RecordVideoFragment";

    /**
     * The hosting activity must implement this, because onAttach casts the activity to it.
     */
    public interface OnVideoRecordedListener {
        void onVideoRecorded(RecordVideoFragment fragment, String videoFilePath);
    }

    private ProgressBar         progressBar;

    private FrameLayout 		contentContainer;
    private ImageButton 		recordBtn;
    private ImageButton 		acceptBtn;
    private ImageButton 		rejectBtn;
    private TextView            duration;
    private TextView            recordingIndicator;
    private View                recordingPanel;

    private Camera 				camera;
    private CameraPreview 		preview;
    private MediaRecorder 		recorder;

    private String				outputFilePath;
    private int 				outputWidth = DEFAULT_OUTPUT_WIDTH;
    private int                 outputHeight = DEFAULT_OUTPUT_HEIGHT;
    private long				maxFileSize = DEFAULT_MAX_OUTPUT_FILE_SIZE;
    private int                 maxDuration = DEFAULT_MAX_DURATION;

    /**
     * True from recorder.start() until a stop path runs; while true the camera is unlocked and in
     * use by the recorder.
     */
    private boolean 			recording;
    private OnVideoRecordedListener listener;

    /**
     * Only the output path is stored, so onCreate falls back to the default size, file size cap
     * and duration for the missing keys.
     */
    public static RecordVideoFragment newInstance(String outputFilePath) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_OUTPUT_FILE, outputFilePath);

        RecordVideoFragment frag = new RecordVideoFragment();
        frag.setArguments(args);

        return frag;
    }

    public static RecordVideoFragment newInstance(String outputFilePath, int outputWidth, int outputHeight, long maxFileSize, int maxDuration) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_OUTPUT_FILE, outputFilePath);
        args.putInt(ARGS_KEY_OUTPUT_WIDTH, outputWidth);
        args.putInt(ARGS_KEY_OUTPUT_HEIGHT, outputHeight);
        args.putLong(ARGS_KEY_MAX_OUTPUT_FILE_SIZE, maxFileSize);
        args.putInt(ARGS_KEY_MAX_DURATION, maxDuration);

        RecordVideoFragment frag = new RecordVideoFragment();
        frag.setArguments(args);

        return frag;
    }

    public RecordVideoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException here if the activity does not implement
        // OnVideoRecordedListener.
        listener = (OnVideoRecordedListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            outputFilePath = args.getString(ARGS_KEY_OUTPUT_FILE);
            outputWidth = args.getInt(ARGS_KEY_OUTPUT_WIDTH, DEFAULT_OUTPUT_WIDTH);
            outputHeight = args.getInt(ARGS_KEY_OUTPUT_HEIGHT, DEFAULT_OUTPUT_HEIGHT);
            maxFileSize = args.getLong(ARGS_KEY_MAX_OUTPUT_FILE_SIZE, DEFAULT_MAX_OUTPUT_FILE_SIZE);
            maxDuration = args.getInt(ARGS_KEY_MAX_DURATION, DEFAULT_MAX_DURATION);
        }

        // On recreation the saved values replace the argument values; the output path is not
        // saved, so it always comes from the arguments.
        if (null != savedInstanceState) {
            outputWidth = savedInstanceState.getInt(ARGS_KEY_OUTPUT_WIDTH, DEFAULT_OUTPUT_WIDTH);
            outputHeight = savedInstanceState.getInt(ARGS_KEY_OUTPUT_HEIGHT, DEFAULT_OUTPUT_HEIGHT);
            maxFileSize = savedInstanceState.getLong(ARGS_KEY_MAX_OUTPUT_FILE_SIZE, DEFAULT_MAX_OUTPUT_FILE_SIZE);
            maxDuration = savedInstanceState.getInt(ARGS_KEY_MAX_DURATION, DEFAULT_MAX_DURATION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(ARGS_KEY_OUTPUT_WIDTH, outputWidth);
		outState.putInt(ARGS_KEY_OUTPUT_HEIGHT, outputHeight);
        outState.putLong(ARGS_KEY_MAX_OUTPUT_FILE_SIZE, maxFileSize);
        outState.putInt(ARGS_KEY_MAX_DURATION, maxDuration);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentContainer = (FrameLayout)inflater.inflate(R.layout.fragment_record_video, container, false);

        progressBar = (ProgressBar)contentContainer.findViewById(R.id.progress);

        recordingPanel = contentContainer.findViewById(R.id.recordingPanel);
        // The record panel stays hidden until a camera is opened, and accept, reject and duration
        // stay hidden until a recording stops.
        recordingPanel.setVisibility(View.INVISIBLE);

        recordBtn = (ImageButton)contentContainer.findViewById(R.id.recordBtn);
        recordBtn.setOnClickListener(this);

        acceptBtn = (ImageButton)contentContainer.findViewById(R.id.acceptBtn);
        acceptBtn.setVisibility(View.INVISIBLE);
        acceptBtn.setOnClickListener(this);

        rejectBtn = (ImageButton)contentContainer.findViewById(R.id.rejectBtn);
        rejectBtn.setVisibility(View.INVISIBLE);
        rejectBtn.setOnClickListener(this);

        duration = (TextView)contentContainer.findViewById(R.id.duration);
        duration.setVisibility(View.INVISIBLE);

        recordingIndicator = (TextView)contentContainer.findViewById(R.id.recordingIndicator);

        return contentContainer;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A camera is opened only when no preview exists yet and the device reports a camera; any
        // earlier open task is cancelled so that only the newest task's result is used.
        if (null == preview && (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))) {
            if (null != openCamTask) {
                openCamTask.cancel(true);
            }

            progressBar.setVisibility(View.VISIBLE);

            openCamTask = new OpenCameraTask();
            openCamTask.execute();
        } else {
            TokKnoxLog.e(TAG, "Device does not contain any camera.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulling the reference before the cancel callback arrives is what lets onCancelled treat
        // this as an ordinary cancellation instead of throwing.
        if (null != openCamTask) {
            openCamTask.cancel(true);
            openCamTask = null;
        }

        // A recording interrupted by pause is discarded: the recorder is stopped and released, the
        // camera is relocked so it can be released below, and the partial file is deleted.
        if (recording) {
            recorder.stop();
            releaseRecorder();
            camera.lock();

            File outFile = new File(outputFilePath);
            if (outFile.exists()) {
                if (!outFile.delete()) {
                    TokKnoxLog.e(TAG, "Failed to delete recording file %s!", outFile.getAbsoluteFile());
                }
            }

            recordBtn.setImageResource(R.drawable.button_record);
            recording = false;
            recordingIndicator.setVisibility(View.INVISIBLE);
            TokKnoxLog.i(TAG, "Video recording stopped.");
        }

        // Removing the preview makes the next onResume see it as null and open the camera again.
        if (null != preview) {
            contentContainer.removeView(preview);
            preview = null;
        }

        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        if (v == recordBtn) {
            if (!recording) {
                // On failure prepareVideoRecorder has already released the recorder; the second
                // releaseRecorder call does nothing because it is guarded by a null check.
                if (prepareVideoRecorder()) {
                    recordBtn.setImageResource(R.drawable.button_stop);
                    recorder.start();
                    recording = true;
                    recordingIndicator.setVisibility(View.VISIBLE);
                    TokKnoxLog.i(TAG, "Start recording video.");
                } else {
                    // Prepare video recorder failed, release resources and get ready for the next recording.
                    releaseRecorder();
                }
            } else {
                // A manual stop keeps the file and shows accept and reject; relocking hands the
                // camera back from the recorder after prepareVideoRecorder unlocked it.
                recorder.stop();
                releaseRecorder();
                camera.lock();
                recordBtn.setImageResource(R.drawable.button_record);
                acceptBtn.setVisibility(View.VISIBLE);
                rejectBtn.setVisibility(View.VISIBLE);
                recording = false;
                recordingIndicator.setVisibility(View.INVISIBLE);
                TokKnoxLog.i(TAG, "Video recording stopped.");
            }
        } else if (v == acceptBtn) {
            acceptBtn.setVisibility(View.INVISIBLE);
            rejectBtn.setVisibility(View.INVISIBLE);

            TokKnoxLog.d(TAG, "Recorded video accepted.");
            // The file is neither moved nor deleted here; the listener receives the same path that
            // was given to newInstance.
            listener.onVideoRecorded(this, outputFilePath);
        } else if (v == rejectBtn) {
            acceptBtn.setVisibility(View.INVISIBLE);
            rejectBtn.setVisibility(View.INVISIBLE);

            File outFile = new File(outputFilePath);
            if (outFile.exists()) {
                if (!outFile.delete()) {
                    TokKnoxLog.e(TAG, "Failed to delete recording file %s!", outFile.getAbsoluteFile());
                }
            }

            TokKnoxLog.d(TAG, "Recorded video rejected.");
        }
    }

    @Override
    public void onInfo(MediaRecorder recorder, int what, int extra) {
        // Only the two limit events end the recording, leaving the same state as a manual stop;
        // the parameter shadows the field, but both refer to the recorder registered in
        // prepareVideoRecorder.
        if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what ||
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what) {
            recorder.stop();
            releaseRecorder();
            camera.lock();
            recordBtn.setImageResource(R.drawable.button_record);
            acceptBtn.setVisibility(View.VISIBLE);
            rejectBtn.setVisibility(View.VISIBLE);
            recording = false;
            recordingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Nulling the field makes the next prepareVideoRecorder build a fresh recorder and register
     * the info listener again.
     */
    private void releaseRecorder() {
        if (null != recorder) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * The record panel is hidden as well, since without a camera there is nothing to record with.
     */
    private void releaseCamera() {
        if (null != camera) {
            camera.release();
            camera = null;
        }
        recordingPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Latest open task started by onResume; the task callbacks compare themselves to it to drop
     * results from tasks that were superseded.
     */
    private OpenCameraTask openCamTask;
    private class OpenCameraTask extends AsyncTask<Integer, Void, Camera> {
        @Override
        protected Camera doInBackground(Integer... params) {
            Camera result = null;
            try {
                if (null != params && 0 < params.length) {
                    result = Camera.open(params[0]);
                } else {
                    // Try to use the back-facing camera.
                    result = Camera.open();
                    if (null == result) {
                        TokKnoxLog.w(TAG, "Device does not have a back-facing camera.");
                        int numCameras = Camera.getNumberOfCameras();
                        for (int i = 0; i < numCameras && null == result; i++) {
                            result = Camera.open(i);
                            if (null != result) {
                                TokKnoxLog.i(TAG, "Opened the camera with ID %d.", i);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                TokKnoxLog.e(TAG, "Failed to get camera instance. Exception: %s", e);
            }

            if (null != result) {
                try {
                    Camera.Parameters camParams = result.getParameters();
                    // The preview size is set to the recording size; if the camera rejects it, the
                    // error is logged and the camera is still returned.
                    camParams.setPreviewSize(outputWidth, outputHeight);
                    result.setParameters(camParams);
                } catch (RuntimeException e) {
                    TokKnoxLog.e(TAG, "Failed to set camera preview size. Exception: %s", e);
                }
            }
            return result;
        }

        @Override
        protected void onCancelled(Camera result) {
            if (null != result) {
                result.release();
            }

            if (null == openCamTask) {
                TokKnoxLog.i(TAG, "Open camera task cancelled.");
            } else if (openCamTask == this) {
                throw new IllegalArgumentException("AsyncTask.onCancelled() is called but the task reference" +
                        " is non-null. Have you set the reference to null after calling AsyncTask.cancel()?");
            } else {
                TokKnoxLog.w(TAG, "Previous open camera task result arrives too late. Result ignored.");
            }
        }

        @Override
        protected void onPostExecute(Camera result) {
            // Every branch that does not keep the camera releases it, so a cancelled or stale task
            // never leaves a camera open.
            if (isCancelled()) {
                if (null != result) {
                    result.release();
                }

                TokKnoxLog.i(TAG, "Open camera task cancelled.");
            } else if (openCamTask != this) {
                if (null != result) {
                    result.release();
                }

                TokKnoxLog.w(TAG, "Previous open camera task result arrives too late. Result ignored.");
            } else {
                // The reference is cleared so a later onPause does not cancel a finished task; if
                // no camera opened, the progress bar stays visible and no preview is added.
                openCamTask = null;
                if (null != result) {
                    TokKnoxLog.i(TAG, "Camera opened successfully.");
                    camera = result;

                    progressBar.setVisibility(View.INVISIBLE);
                    setUpPreview();
                    setUpRecordingControls();
                }
            }
        }
    }

    private void setUpPreview() {
        preview = new CameraPreview(getActivity(), camera);
        // Index 1 makes the preview the second child, drawn above the first child and under any
        // children after it.
        contentContainer.addView(preview, 1);
    }

    private void setUpRecordingControls() {
        recordingPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when prepare succeeds, releasing the recorder otherwise. It needs camera
     * and preview, which are set together in OpenCameraTask.onPostExecute.
     */
    private boolean prepareVideoRecorder() {
        boolean ret = true;

        if (null == recorder) {
            recorder = new MediaRecorder();
            recorder.setOnInfoListener(this);
        }

        // Set source.
		camera.unlock();
        // The camera must be unlocked before setCamera so the recorder can use it; each stop path
        // locks it again.
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        // MediaRecorder needs the sources set before the output format, and the format before the
        // encoders and video size, or it throws IllegalStateException.
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Set format and codec.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Audio is mono AAC at 96,000 bits per second, sampled at 48 kHz.
        recorder.setAudioEncodingBitRate(96000);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(48000);
        recorder.setVideoSize(outputWidth, outputHeight);
        // At about 1,000,000 bps of video plus 96,000 bps of audio, the default 1,048,576-byte cap
        // (8,388,608 bits) is reached after roughly 8 seconds, well before the 30-second default
        // duration.
        recorder.setVideoEncodingBitRate(DEFAULT_VIDEO_BITRATE);
        recorder.setVideoFrameRate(DEFAULT_VIDEO_FRAME_PER_SECOND);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // Set limits.
        recorder.setMaxDuration(maxDuration);
        recorder.setMaxFileSize(maxFileSize);

        // Set orientation and output.
        recorder.setOrientationHint(90);
        // Each recording writes to the same path from the arguments, and the orientation hint
        // above is always 90 degrees.
        recorder.setOutputFile(outputFilePath);
        recorder.setPreviewDisplay(preview.getHolder().getSurface());

        // Prepare the recorder.
        try {
            // Both exception types are handled the same way, so a failed prepare leaves no
            // recorder behind.
            recorder.prepare();
        } catch (IllegalStateException e) {
            TokKnoxLog.e(TAG, "Failed to prepare media recorder, exception: %s", e);
            releaseRecorder();
            ret = false;
        } catch (IOException e) {
            TokKnoxLog.e(TAG, "Failed to prepare media recorder, exception: %s", e);
            releaseRecorder();
            ret = false;
        }
        return ret;
    }
}
