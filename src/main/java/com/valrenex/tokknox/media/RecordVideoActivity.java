package com.valrenex.tokknox.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecordVideoActivity extends FragmentActivity implements RecordVideoFragment.OnVideoRecordedListener
{
    public static final String INTENT_KEY_OUTPUT_FILE = "com.valrenex.tokknox.media.RecordVideoActivity.outputFile";

    private static final String TAG = "RecordVideoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ///
        /// Initialize fragment
        ///

        setContentView(R.layout.activity_record_video);

        if (null == savedInstanceState)
        {
            // Read desired destination of recorded video if set from caller
            String outputFilePath = getIntent().getStringExtra(INTENT_KEY_OUTPUT_FILE);
            if (outputFilePath == null)
            {
                // Fall back to default
                outputFilePath = getOutputFile(this);
            }

            // Cancel operation if there is nowhere to record video
            if (outputFilePath == null)
            {
                ProgressUtils.showError(this, R.string.error_msg_access_temp_dir);
                // The activity stays open without a fragment and without setting a result.
                return;
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, RecordVideoFragment.newInstance(outputFilePath), "recordVideo")
                    .commit();
        }
    }

    @Override
    public void onVideoRecorded(RecordVideoFragment fragment, String outputFilePath)
    {
        ///
        /// return recorded video to caller
        ///

        File outputFile = new File(outputFilePath);
        Intent result = new Intent();
        result.setData(Uri.fromFile(outputFile));
        // Returns a file URI for the recorded video path.
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Generate an output file
     *
     * @param context {@linkplain Context} for getting a resources directory
     * @return path of the output file or {@code null} if no directory is accessible
     */
    private static String getOutputFile(Context context)
    {
        ///
        /// try external storage
        ///

        // Get the directory
        File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                context.getResources().getString(R.string.appconfig_app_name));

        // Try to create the directory if it is missing
        if (!outputDir.mkdirs() && !outputDir.isDirectory())
        {
            // External storage failed, fall back to internal cache directory
            outputDir = new File(context.getCacheDir(), context.getResources().getString(R.string.appconfig_app_name));

            TokKnoxLog.w(TAG, "Extorage video directory at %s inaccessible. Using internal cache directory at %s.");
        }

        ///
        /// Generate output file in selected directory
        ///

        String outputFilePath = null;
        // The selected directory, either the external one or the cache, is checked again, because
        // the cache fallback may not exist yet.
        if (outputDir.mkdirs() || outputDir.isDirectory())
        {
            // Generate destination path
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The time is in UTC, so the name does not depend on the device zone, for example
            // "2000-01-31T235959.mp4". Two recordings in the same second get the same path.
            outputFilePath = String.format("%s%s%s.mp4", outputDir.getPath(), File.separator, df.format(new Date()));
        }
        else
        {
            TokKnoxLog.e(TAG, "Internal cache directory at %s inaccessible. Nowhere to store the video to be recorded!");
        }
        return outputFilePath;
    }
}
