package com.valrenex.tokknox.media;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;

/**
 * A surface that shows the live preview of an opened camera. The preview starts once the surface
 * is created and restarts whenever the surface changes. The view never opens, unlocks or releases
 * the camera; its owner does, after removing this view.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    /**
     * The preview is turned a quarter turn to match the orientation hint of 90 degrees that
     * RecordVideoFragment gives the recorder, so the preview looks like the recorded video.
     */
    private static final int    DISPLAY_ORIENTATION = 90;

    private final Camera        camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Deprecated and ignored since Android 3.0, but required for the camera preview before it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (null == holder.getSurface()) {
            // The surface does not exist (yet).
            return;
        }

        // The preview must be stopped before the display is changed.
        stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setDisplayOrientation(DISPLAY_ORIENTATION);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            TokKnoxLog.e(TAG, "Failed to set camera preview display. Exception: %s", e);
        } catch (RuntimeException e) {
            // Thrown when the camera has already been released or is in use by the recorder.
            TokKnoxLog.e(TAG, "Failed to start camera preview. Exception: %s", e);
        }
    }

    private void stopPreview() {
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            // Stopping a preview that is not running, or on a released camera, is not an error
            // here.
            TokKnoxLog.d(TAG, "Failed to stop camera preview. Exception: %s", e);
        }
    }
}
