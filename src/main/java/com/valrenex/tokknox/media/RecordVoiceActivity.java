/*
 * Hosts a RecordVoiceFragment under an app bar and returns the kept voice recording to the caller
 * as an activity result. The fragment reports recording and playback through the listener
 * callbacks, which update idle, voiceFile and durationMs and refresh the options menu. The Done
 * item is visible only while idle with a kept recording. Done sets RESULT_OK with the file URI as
 * data and the format and duration as extras, then finishes.
 */
package com.valrenex.tokknox.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class RecordVoiceActivity extends TokKnoxActivity implements RecordVoiceFragment.OnRecordingStateChangedListener {

    public static final String  INTENT_KEY_FORMAT = "RecordVoiceActivity.Format";
    public static final String  INTENT_KEY_DURATION_MS = "RecordVoiceActivity.DurationMs";

    /**
     * Only the file uses this key; the duration is saved under INTENT_KEY_DURATION_MS.
     */
    private static final String STATE_KEY_VOICE_FILE = "RecordVoiceActivity.VoiceFile";

    private boolean             idle = true;
    private Uri                 voiceFile;
    private long                durationMs;

    public RecordVoiceActivity() {
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it, and only the file and duration come back from saved state, while idle
        // starts as true again.
        if (null == savedInstanceState) {
            getSupportFragmentManager().
                    beginTransaction().
                    replace(
                            R.id.fragmentContainer,
                            new RecordVoiceFragment(),
                            "ContentFragment"
                    ).commit();
        } else {
            voiceFile = (Uri) savedInstanceState.getParcelable(STATE_KEY_VOICE_FILE);
            durationMs = savedInstanceState.getLong(INTENT_KEY_DURATION_MS);
        }

        supportInvalidateOptionsMenu();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved without a file, so a restore then leaves voiceFile null and durationMs
        // 0.
        if (null != voiceFile) {
            outState.putParcelable(STATE_KEY_VOICE_FILE, voiceFile);
            outState.putLong(INTENT_KEY_DURATION_MS, durationMs);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean ret = false;
        if (R.id.action_done == item.getItemId()) {
            Intent intent = new Intent();
            // The format extra is always "mp4"; Done is only visible when voiceFile is set, so the
            // result always carries a URI.
            intent.putExtra(INTENT_KEY_FORMAT, "mp4");
            intent.putExtra(INTENT_KEY_DURATION_MS, durationMs);
            intent.setData(voiceFile);

            setResult(RESULT_OK, intent);
            finish();

            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Done is hidden while recording or playing and whenever no recording is kept.
        menu.findItem(R.id.action_done).setVisible(idle && null != voiceFile);
        return true;
    }

    @Override
    public void onRecordingStarted(RecordVoiceFragment fragment, Uri voiceFile) {
        // The started file is not stored; voiceFile changes only when a recording finishes or is
        // rejected.
        idle = false;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onVoiceRecorded(RecordVoiceFragment fragment, Uri voiceFile, long durationInMs) {
        idle = true;
        this.voiceFile = voiceFile;
        this.durationMs = durationInMs;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onVoiceRejected(RecordVoiceFragment fragment, Uri voiceFile) {
        // Rejecting clears the kept recording, which hides Done until a new recording finishes.
        idle = true;
        this.voiceFile = null;
        this.durationMs = 0;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPlaybackStarted(RecordVoiceFragment fragment, Uri voiceFile) {
        idle = false;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPlaybackStopped(RecordVoiceFragment fragment, Uri voiceFile) {
        idle = true;
        supportInvalidateOptionsMenu();
    }

}
