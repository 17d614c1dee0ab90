/*
 * Composes and sends an alert for one alert group. The user gives a subject (typed or picked from
 * a preset list), a message, an optional calendar event whose iCal text is attached, and an
 * optional recorded audio clip that can be played back or deleted. onCreate restores the group and
 * event IDs from saved state or arguments and builds the event and request listeners. onStart
 * starts the events source and the spice manager: it re-attaches to a send still in flight through
 * its cache key, and otherwise restores the audio controls and loads the event. onStop stops both
 * and ends any recording or playback. The non-null recorder or mediaPlayer acts as the current
 * mode and hides the send and calendar menu items; onDone validates the input and executes the
 * send, and a successful result is reported to the host activity through OnAlertSentListener.
 */
package com.valrenex.gps.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.calendar.AllEventsListActivity;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.request.NewAlertRequestBuilder;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.media.AudioWaveView;
import com.valrenex.tokknox.messaging.ChatAudioRecorderController;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.ui.InstantAutoComplete;
import com.valrenex.tokknox.ui.SimpleErrorDialog;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment to enter parameters for (and to instruct) a new alert to be sent out.
 * From this fragment, users can send quick alerts, or choose to embed a calendar event/appointment, an audio clip.
 *
 */
public class NewAlertFragment extends Fragment implements
		View.OnClickListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener{

	private static final String TAG = "NewAlertFragment";
	/**
	 * The group and event ID keys also serve as saved-state keys in onSaveInstanceState, so
	 * onCreate reads the same names from either bundle.
	 */
	private static final String ARGS_KEY_ALERT_GROUP_ID = "ArgsKey.alertGroupId";
	private static final String ARGS_KEY_ALERT_SUBJECT = "ArgsKey.AlertSubject";
	private static final String ARGS_KEY_EVENT_ID = "ArgsKey.EventId";
	private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
	private static final String STATE_KEY_AUDIO_FILE_PATH = "StateKey.AudioFilePath";
	private static final String STATE_KEY_AUDIO_FILE_DURATION = "StateKey.AudioFileDuration";
	/**
	 * Written only while an audio attachment exists; onCreateView reads it with -1 as the absent
	 * value.
	 */
	private static final String STATE_KEY_PLAYBACK_POSITION_MAX = "StateKey.PlaybackPositionMax";
	/**
	 * Identifies the AllEventsListActivity result in onActivityResult.
	 */
	private static final int REQ_CODE_CHOOSE_EVENT = 1;
	/**
	 * Both the initial delay and the period of the playback timer; the displayed position only
	 * moves in whole seconds, so two ticks fall in each second.
	 */
	private static final int PLAYBACK_TIME_UPDATE_INTERVAL_MS = 500;

	/**
	 * The host activity must implement this, because onAttach casts the activity to it; a host
	 * that does not implement it fails with ClassCastException when the fragment is attached.
	 */
	public static interface OnAlertSentListener{
		public void onAlertSent(NewAlertFragment alertFragment);
	}

	/**
	 * The group ID is required, since onCreate throws IllegalArgumentException without it. The
	 * event ID and subject are optional and are put into the bundle only when non-null.
	 */
	public static NewAlertFragment newInstance(@NonNull String alertGroupId, String relatedEventId, String subject){
		Bundle args = new Bundle();
		args.putString(ARGS_KEY_ALERT_GROUP_ID, alertGroupId);
		if (relatedEventId != null){
            args.putString(ARGS_KEY_EVENT_ID, relatedEventId);
        }
        if (subject != null){
            args.putString(ARGS_KEY_ALERT_SUBJECT, subject);
        }
		NewAlertFragment frag = new NewAlertFragment();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Bound to AlertsApiService; it is started in onStart and stopped in onStop, so requests and
	 * listener re-attachment only work between those calls.
	 */
	private SpiceManager spiceMgr = new SpiceManager(AlertsApiService.class);
	/**
	 * Non-null only while a send is outstanding: onDone sets it, success or failure clears it, and
	 * it is saved so that a recreated fragment can re-attach in onStart.
	 */
	private String spiceReqCacheKey;
	private PendingRequestListener<Message> spiceReqListener;
	private OnAlertSentListener onAlertSentListener;

	private InstantAutoComplete subjectText;
	private EditText messageText;
	private ImageButton recordBtn;
	private ImageButton deleteBtn;
	private ProgressBar playbackPosition;
	private TextView timeElapsedText;
	private TextView durationText;
	private TextView recordingIndicator;
	private AudioWaveView audioWaveView;
	private String[] presetSubjects;

	private TextView eventTitle;
	private TextView eventTime;

	private String alertGroupId;
	private String eventId;
	/**
	 * The iCal definition of the chosen event; when non-null, it is passed to the request and
	 * counts as content in onDone.
	 */
	private String eventICalMsg;
	private EventsSource eventsSource;
	private EventsSource.EventsSourceListener eventsSourceListener;
    /**
     * Set by onEventLoaded; onStart only requests a load while this is null, so restarting the
     * fragment does not reload an event it already has.
     */
    private EventImpl event;

	/**
	 * Absolute path of the recorded file in the temporary directory; a non-null value makes the
	 * record button play the file instead of recording a new one.
	 */
	private String audioAttachmentPath;
	/**
	 * Set from the recorder when recording stops, and -1 if the path was missing at that point;
	 * the send request carries it together with the path.
	 */
	private long audioAttachmentDurationMs;
	/**
	 * Non-null only while recording; together with mediaPlayer it decides what a click on
	 * recordBtn does.
	 */
	private ChatAudioRecorderController recorder;
	private MediaPlayer mediaPlayer;
	/**
	 * Exists only between onPrepared and stopPlayback.
	 */
	private Timer playbackProgressTimer;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        onAlertSentListener = (OnAlertSentListener) activity;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		presetSubjects = getResources().getStringArray(R.array.preset_alert_subjects);

		// Saved state takes precedence over the arguments, so an event chosen later through
		// onActivityResult survives recreation.
		if (savedInstanceState != null){
			alertGroupId = savedInstanceState.getString(ARGS_KEY_ALERT_GROUP_ID);
			eventId = savedInstanceState.getString(ARGS_KEY_EVENT_ID);
			spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
			audioAttachmentPath = savedInstanceState.getString(STATE_KEY_AUDIO_FILE_PATH);
			audioAttachmentDurationMs = savedInstanceState.getLong(STATE_KEY_AUDIO_FILE_DURATION);
		}else{
			Bundle args = getArguments();
			if (args != null){
				alertGroupId = args.getString(ARGS_KEY_ALERT_GROUP_ID);
				eventId = args.getString(ARGS_KEY_EVENT_ID);
			}
		}
		if (alertGroupId == null){
			throw new IllegalArgumentException("Missing alert group ID in fragment arguments or saved instance state");
		}

		eventsSource = new SpiceEventsSource();
		// A loaded event stores its iCal text and the event itself before the views are refreshed;
		// an event that is not found only hides the title and time rows.
		eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
			@Override
			public void onEventLoaded(EventsSource source, EventImpl evt) {
				eventICalMsg = evt.getICalDefinition();
                event = evt;
				updateEventTitleAndTime();
			}

			@Override
			public void onEventNotFound(EventsSource source, String eventId) {
				TokKnoxLog.e(TAG, "Event with ID %s does not exist on server anymore.", eventId);
				eventTitle.setVisibility(View.GONE);
				eventTime.setVisibility(View.GONE);
			}
		};

		spiceReqListener = new PendingRequestListener<Message>() {

			@Override
			public void onRequestNotFound() {
				// The request is no longer pending, for example because it finished while the
				// fragment was stopped, so its result is read from the cache under the same key
				// and delivered to this listener. A missing result ends in the null branch of
				// onRequestSuccess.
				spiceMgr.getFromCache(Message.class, spiceReqCacheKey, 0L, this);
			}

			@Override
			public void onRequestFailure(SpiceException exception) {
				// Clearing the key means the next onStart restores the form normally instead of
				// waiting on the request.
				spiceReqCacheKey = null;
				ProgressUtils.dismissProgressDialog(NewAlertFragment.this);
				// The exception is null when this is reached from the null-result path in
				// onRequestSuccess.
				if (exception != null){
					exception.printStackTrace();
				}
				ProgressUtils.showErrorToast(getActivity(), exception, R.string.error_msg_new_alert);
			}

			@Override
			public void onRequestSuccess(Message result) {
				if (result != null){
					spiceReqCacheKey = null;
					ProgressUtils.dismissProgressDialog(NewAlertFragment.this);
					Toast.makeText(getActivity(), R.string.info_msg_new_alert, Toast.LENGTH_SHORT).show();
                    // The host decides what happens after a successful send; the fragment only
                    // shows the toast.
                    onAlertSentListener.onAlertSent(NewAlertFragment.this);
				}else{
					TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);
					onRequestFailure(null);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_new_alert, container, false);

		subjectText = (InstantAutoComplete) layout.findViewById(R.id.subject);
		// Removes the background drawable from the subject field.
		subjectText.setBackgroundResource(0);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, presetSubjects);
		subjectText.setAdapter(adapter);
		subjectText.setThreshold(0);

		eventTitle = (TextView) layout.findViewById(R.id.eventTitle);
		eventTime = (TextView) layout.findViewById(R.id.eventTime);

		messageText = (EditText) layout.findViewById(R.id.message);

		recordBtn = (ImageButton) layout.findViewById(R.id.recordBtn);
		recordBtn.setOnClickListener(this);
		deleteBtn = (ImageButton) layout.findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(this);
		playbackPosition = (ProgressBar) layout.findViewById(R.id.playbackPosition);
		timeElapsedText = (TextView) layout.findViewById(R.id.timeElapsed);
		durationText = (TextView) layout.findViewById(R.id.duration);
		recordingIndicator = (TextView) layout.findViewById(R.id.recordingIndicator);
		audioWaveView = (AudioWaveView) layout.findViewById(R.id.audioWaveView);
		audioWaveView.setWaveColor(getResources().getColor(R.color.fragment_new_alert_wave_color));

		// On recreation, only the progress bar maximum needs restoring here; the preset subject
		// from the arguments is applied only on first creation.
		if (savedInstanceState != null){
			int max = savedInstanceState.getInt(STATE_KEY_PLAYBACK_POSITION_MAX, -1);
			if (-1 != max){
				playbackPosition.setMax(max);
			}
		}else{
			Bundle args = getArguments();
			if (args != null){
				String prefilledSubject = args.getString(ARGS_KEY_ALERT_SUBJECT);
				if (prefilledSubject != null){
					subjectText.setText(prefilledSubject);
				}
			}
		}

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Always written, so onCreate's IllegalArgumentException check passes after recreation.
		outState.putString(ARGS_KEY_ALERT_GROUP_ID, alertGroupId);
		if (eventId != null){
			outState.putString(ARGS_KEY_EVENT_ID, eventId);
		}
		// The duration and the progress maximum are meaningful only with an attachment, so they
		// are saved only then.
		if (audioAttachmentPath != null){
			outState.putString(STATE_KEY_AUDIO_FILE_PATH, audioAttachmentPath);
			outState.putLong(STATE_KEY_AUDIO_FILE_DURATION, audioAttachmentDurationMs);
			outState.putInt(STATE_KEY_PLAYBACK_POSITION_MAX, playbackPosition.getMax());
		}
		if (spiceReqCacheKey != null){
			outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is registered before the source starts, so that no load result is missed.
		eventsSource.addListener(eventsSourceListener);
		((SpiceEventsSource)eventsSource).start(getActivity());

		spiceMgr.start(getActivity());
		// While a send is pending, the UI setup below is skipped and the request listener finishes
		// the flow.
		if (spiceReqCacheKey != null){
			spiceMgr.addListenerIfPending(Message.class, spiceReqCacheKey, spiceReqListener);
		}else{
			// If network request is in progress, do not go through the following steps
			// because the states are expected to be restored when request is completed.

			// set up UI elements
			if (audioAttachmentPath != null){
				// An existing attachment shows the play icon, the delete button, a full duration
				// label and an elapsed time of 00:00.
				playbackPosition.setVisibility(View.VISIBLE);
				playbackPosition.setProgress(0);
				deleteBtn.setVisibility(View.VISIBLE);
				recordBtn.setImageResource(R.drawable.button_record_alert_play);
				durationText.setVisibility(View.VISIBLE);
				durationText.setText(formatTimeElapsed(audioAttachmentDurationMs));
				timeElapsedText.setVisibility(View.VISIBLE);
				timeElapsedText.setText(formatTimeElapsed(0));
			}else{
				playbackPosition.setVisibility(View.INVISIBLE);
				deleteBtn.setVisibility(View.INVISIBLE);
				durationText.setVisibility(View.INVISIBLE);
				timeElapsedText.setVisibility(View.INVISIBLE);
			}
			// The result arrives through eventsSourceListener, which fills event and eventICalMsg.
			if (eventId != null && event == null){
				eventsSource.load(eventId);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		spiceMgr.shouldStop();  // now we can use spiceMgr.addListenerIfPending in onStart()

		((SpiceEventsSource)eventsSource).stop();
		// Removing the listener keeps late load callbacks from touching the views after stop.
		eventsSource.removeListener(eventsSourceListener);

		// Clean up media recorder and player
		if (recorder != null){
			TokKnoxLog.i(TAG, "Stopping currrent recording in Activity.onStop()...");
			// Stopping here finalises the file and its duration, so the clip remains as an
			// attachment.
			stopRecording();
		}
		if (mediaPlayer != null){
			TokKnoxLog.i(TAG, "Stopping current media playback in Activity.onStop()...");
			stopPlayback();
		}
	}

	/**
	 * Requires event to be non-null; it is called only from onEventLoaded after event is assigned.
	 */
	private void updateEventTitleAndTime() {
		String title = event.getSummary();
		if (StringUtils.isNotBlank(title)){
			eventTitle.setText(title);
			eventTitle.setVisibility(View.VISIBLE);
		}else{
			eventTitle.setVisibility(View.GONE);
		}
		Calendar start = event.getStartTime();
		Calendar end = event.getEndTime();
		if (start != null && end != null){
			// Abbreviated weekday, date and time; formatDateRange shows the start and end as a
			// single range string.
			int flags = DateUtils.FORMAT_ABBREV_ALL;
			flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
			flags |= DateUtils.FORMAT_SHOW_DATE;
			flags |= DateUtils.FORMAT_SHOW_TIME;
			eventTime.setText(DateUtils.formatDateRange(getActivity(), start.getTimeInMillis(), end.getTimeInMillis(), flags));
			eventTime.setVisibility(View.VISIBLE);
		}else{
			eventTime.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.fragment_new_alert, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Recording and playback hide sending and event picking. The start and stop methods call
		// supportInvalidateOptionsMenu, so this runs again on every mode change.
		if (recorder != null || mediaPlayer != null){
			menu.findItem(R.id.action_send).setVisible(false);
			menu.findItem(R.id.action_calendar).setVisible(false);
		}else{
			menu.findItem(R.id.action_send).setVisible(true);
			menu.findItem(R.id.action_calendar).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The superclass result is ignored; only the two known items report that they were
		// handled.
		super.onOptionsItemSelected(item);

		if (R.id.action_send == item.getItemId()){
			onDone();
		}else if (R.id.action_calendar == item.getItemId()){
			startActivityForResult(new Intent(getActivity(), AllEventsListActivity.class), REQ_CODE_CHOOSE_EVENT);
		}else{
			ret = false;
		}

		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (REQ_CODE_CHOOSE_EVENT == requestCode){
			if (Activity.RESULT_OK == resultCode){
				// Reads the event ID under this extra key. The old iCal text is cleared so that a
				// send made before the new event loads carries no event.
				eventId = data.getStringExtra("FragArgKeys.EventId");
				eventICalMsg = null;
				eventsSource.load(eventId);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {

		// Idle with an attachment plays it, idle without one records, recording stops the
		// recorder, playing stops the player, and the state with both set is only logged.
		if (v == recordBtn){
			if (recorder == null && mediaPlayer == null){
				if (audioAttachmentPath != null){
					// The icon changes only if playback or recording actually started; a false
					// return leaves the controls unchanged.
					if (startPlayback()){
						recordBtn.setImageResource(R.drawable.button_record_alert_stop);
						deleteBtn.setVisibility(View.INVISIBLE);
					}
				}else{
					if (startRecording()){
						recordBtn.setImageResource(R.drawable.button_record_alert_stop);
						deleteBtn.setVisibility(View.INVISIBLE);
						recordingIndicator.setVisibility(View.VISIBLE);
					}
				}
			}else if (recorder != null && mediaPlayer != null){
				TokKnoxLog.e(TAG, "Both recorder and mediaPlayer exist at the time of clicking the record button?");
			}else if (recorder != null){
				stopRecording();
			}else {
				stopPlayback();
			}
		}else if (v == deleteBtn){
			if (audioAttachmentPath != null){
				// A failed file deletion is only logged; the path is cleared in either case, so
				// the form no longer counts the clip as content.
				File attach = new File(audioAttachmentPath);
				if (attach.exists()){
					boolean succeeded = attach.delete();
					TokKnoxLog.i(TAG, "Deletion of current audio attachment file %s %s.", attach.getAbsolutePath(), succeeded ? "succeeded" : "failed");
				}
				audioAttachmentPath = null;
			}else{
				TokKnoxLog.w(TAG, "No current audio attachment, deletion skipped.");
			}
			recordBtn.setImageResource(R.drawable.button_record_alert);
			deleteBtn.setVisibility(View.INVISIBLE);
			playbackPosition.setVisibility(View.INVISIBLE);
			timeElapsedText.setVisibility(View.INVISIBLE);
			durationText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The int overload takes int arguments such as 0 and curPosMs. The padded mm:ss pattern turns
	 * 75000 ms into 01:15, and because hours are absent, minutes grow past 59: 3720000 ms gives
	 * 62:00.
	 */
	private String formatTimeElapsed(int milliseconds){
		return DurationFormatUtils.formatDuration(milliseconds, "mm:ss", true);
	}

	/**
	 * Returns false if a recorder already exists or the output file cannot be created. The name is
	 * the current UTC time in yyyy-MM-dd'T'HHmmss form plus .mp4, so a second recording started
	 * within the same second finds the file already there, createNewFile returns false, and the
	 * start fails.
	 */
	private boolean startRecording(){
		boolean started = true;

		if (recorder == null){
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String outputFilename = dateFormat.format(new Date()) + ".mp4";

			File outputFile = null;
			try {
				File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(getActivity());
				if (tempDir != null){
					File candidate = new File(tempDir, outputFilename);
					if (candidate.createNewFile()){
						outputFile = candidate;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (outputFile != null){
				audioAttachmentPath = outputFile.getAbsolutePath();
				TokKnoxLog.d(TAG, "Audio recording will be saved to %s", audioAttachmentPath);

				recorder = new ChatAudioRecorderController();
				recorder.setOutputFileLocation(outputFile);
				recorder.initialize(getActivity());
				recorder.begin();
				// The waveform view animates from the recorder's MediaRecorder until stopRecording
				// stops it.
				audioWaveView.startAnimating(recorder.getMediaRecorder());

				getActivity().supportInvalidateOptionsMenu();
			}else{
				TokKnoxLog.e(TAG, "Failed to create temporary file to record audio!");
				started = false;
			}
		}else{
			TokKnoxLog.w(TAG, "Recording already started as recorder is non-null!");
			started = false;
		}
		return started;
	}

	private void stopRecording(){

		if (recorder != null){
			recorder.end(true);
			audioWaveView.stopAnimating();
			// Without a path, the duration becomes -1, so the playback controls below are not
			// shown.
			if (audioAttachmentPath != null){
				audioAttachmentDurationMs = recorder.getRecordedTrackDurationMs();
				TokKnoxLog.d(TAG, "Recorded audio attachment length: %s", audioAttachmentDurationMs);
			}else{
				audioAttachmentDurationMs = -1;
				TokKnoxLog.e(TAG, "Failed to find audio attachment when stopping recorder!");
			}

			recorder = null;
		}else{
			TokKnoxLog.w(TAG, "Recording already stopped as recorder is null!");
		}
		
		// Only a positive duration switches the controls to playback. The bar maximum is in whole
		// seconds, for example 65400 ms gives 65, clamped to Integer.MAX_VALUE.
		if (audioAttachmentDurationMs > 0){
			recordBtn.setImageResource(R.drawable.button_record_alert_play);
			deleteBtn.setVisibility(View.VISIBLE);
			playbackPosition.setVisibility(View.VISIBLE);
			long durationInSec = audioAttachmentDurationMs / 1000;
			playbackPosition.setMax(durationInSec > Integer.MAX_VALUE ? Integer.MAX_VALUE: (int) durationInSec);
			playbackPosition.setProgress(0);
			timeElapsedText.setVisibility(View.VISIBLE);
			timeElapsedText.setText(formatTimeElapsed(0));
			durationText.setVisibility(View.VISIBLE);
			durationText.setText(formatTimeElapsed(audioAttachmentDurationMs));
		}

		recordingIndicator.setVisibility(View.INVISIBLE);
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * The long overload, used for audioAttachmentDurationMs.
	 */
	private static String formatTimeElapsed(long milliseconds){
		return DurationFormatUtils.formatDuration(milliseconds, "mm:ss", true);
	}

	/**
	 * Requires audioAttachmentPath to be non-null, which onClick checks. A true result means
	 * prepareAsync was issued or a player already existed; sound starts later in onPrepared.
	 */
	private boolean startPlayback(){
		boolean started = false;

		File audioFile = new File(audioAttachmentPath);
		if (!audioFile.exists()){
			TokKnoxLog.e(TAG, "Audio attachment does not exist when trying to start playback!");
		}else if (mediaPlayer != null){
			TokKnoxLog.w(TAG, "Media player already started for playbacck.");
			started = true;
		}else{
			mediaPlayer = new MediaPlayer();

			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			Exception error = null;
			try {
				mediaPlayer.setDataSource(getActivity(), Uri.fromFile(audioFile));
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				error = e;
			} catch (SecurityException e) {
				error = e;
			} catch (IllegalStateException e) {
				error = e;
			} catch (IOException e) {
				error = e;
			}
			// The player is released and cleared on error, so the next click can try again from
			// the idle state.
			if (error != null){
				TokKnoxLog.e(TAG, "Failed to prepare media player for playback, exception: %s", error);
				mediaPlayer.release();
				mediaPlayer = null;
			}else{
				getActivity().supportInvalidateOptionsMenu();
				started = true;
			}
		}
		return started;
	}

	/**
	 * Requires mediaPlayer to be non-null. A failed stop is only logged, and release in the
	 * finally block still clears the field.
	 */
	private void stopPlayback(){
		try{
			mediaPlayer.stop();
		}catch (IllegalStateException e){
			TokKnoxLog.w(TAG, "Failed to stop playback. Exception: %s", e);
		}finally{
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// cancel stops future ticks, and purge drops the cancelled task from the timer queue.
		if (playbackProgressTimer != null){
			playbackProgressTimer.cancel();
			playbackProgressTimer.purge();
			playbackProgressTimer = null;
		}

		// Update UI
		recordBtn.setImageResource(R.drawable.button_record_alert_play);
		deleteBtn.setVisibility(View.VISIBLE);
		playbackPosition.setProgress(0);
		timeElapsedText.setText(formatTimeElapsed(0));
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		// The identity check ignores callbacks from a player that was already released and
		// replaced.
		if (mediaPlayer == mp){
			try{
				mediaPlayer.start();
				playbackProgressTimer = new Timer();
				// The first update comes one interval after start, then once per interval at a
				// fixed rate.
				playbackProgressTimer.scheduleAtFixedRate(new UpdatePlaybackTimeTask(), PLAYBACK_TIME_UPDATE_INTERVAL_MS, PLAYBACK_TIME_UPDATE_INTERVAL_MS);
			}catch (IllegalStateException e){
				TokKnoxLog.e(TAG, "onPrepared callback invoked at the wrong state, exception: %s", e);
			}
		}else{
			TokKnoxLog.w(TAG, "onPrepared() callback called with different instance of media player. Perhaps it arrives too late?");
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		if (mediaPlayer == mp){
			TokKnoxLog.i(TAG, "Playback completed.");
			// Completion resets the controls to the play state at position zero.
			stopPlayback();
		}else{
			TokKnoxLog.w(TAG, "onCompletion() callback called with different instance of media player. Perhaps it arrives too late?");
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean consumed = false;

		// Returning false for the current player lets MediaPlayer go on to call onCompletion,
		// which runs stopPlayback.
		if (mediaPlayer == mp){
			TokKnoxLog.e(TAG, "Error from media player, what: %d, extra: %d", what, extra);
		}else{
			TokKnoxLog.w(TAG, "onError() callback called with different instance of media player. Perhaps it arrives too late?");
			// Assume the error belongs to an MediaPlayer instance already released
			consumed = true;
		}

		return consumed;
	}

	/**
	 * Timer tasks run on the timer's own thread, so each tick posts its view updates to the UI
	 * thread.
	 */
	private class UpdatePlaybackTimeTask extends TimerTask{

		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable(){
				// Each tick creates a new Runnable, so lastPos starts at 0 on every run and the
				// views update whenever curPos is at least 1.
				private int lastPos;
				
				public void run(){
					if (mediaPlayer != null){
						int curPosMs = mediaPlayer.getCurrentPosition();  //ms
						// Whole seconds match the bar maximum set in stopRecording; for example
						// 2300 ms gives progress 2 and the text 00:02.
						int curPos = curPosMs / 1000;
						if (curPos > lastPos){
							playbackPosition.setProgress(curPos);
							timeElapsedText.setText(formatTimeElapsed(curPosMs));
							lastPos = curPos;
						}
					}else{
						TokKnoxLog.i(TAG, "Playback already stopped. No need to update playback time.");
					}
				}
			});
		}
	}

	private void onDone(){

		// A null result from validate stops the send.
		String subject = subjectText.validate();
		if (subject != null){
			String msg = messageText.getText().toString();
			// At least one of a non-blank message, an event or an audio clip is needed; otherwise
			// a dialog is shown and nothing is sent.
			if (StringUtils.isBlank(msg) && eventICalMsg == null && audioAttachmentPath == null){
				SimpleErrorDialog dialog = SimpleErrorDialog.newInstance(R.string.fragment_new_alert_missing_content_dialog_title,  R.string.fragment_new_alert_missing_content_dialog_message);
				dialog.show(getFragmentManager(), "contentMissingDialog");
			}else{
				InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imeMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);

				ProgressUtils.showProgressDialog(this, R.string.progress_msg_new_alert);
				// Every send uses this fixed key, so a result cached by an earlier send is removed
				// first; otherwise onRequestNotFound could read that old result as this send's.
				// The removal waits at most one second, and a timeout or failure is only printed
				// before the send goes ahead.
				spiceReqCacheKey = "NewAlert";
				Future<?> future = spiceMgr.removeDataFromCache(Message.class, spiceReqCacheKey);
				try {
					future.get(1, TimeUnit.SECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// spiceReqListener receives the outcome, which dismisses the progress dialog and
				// clears the key.
				spiceMgr.execute(NewAlertRequestBuilder.newInstance(alertGroupId, subject, msg, eventICalMsg, audioAttachmentPath, audioAttachmentDurationMs),
						spiceReqCacheKey,
						-1L,
						spiceReqListener);
			}
		}
	}
}
