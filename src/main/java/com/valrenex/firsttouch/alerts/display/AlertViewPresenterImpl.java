/*
 * A presenter that fills an AlertView from an Alert and handles playing its audio attachment.
 * setAlert and setAlertView must both be called before the first onStart, which throws without
 * them. That first onStart then draws the subject, message, calendar event, audio line and
 * relative creation time once. Between onStart and onStop it listens for clock broadcasts to
 * refresh the time label, and for attachments-source results to finish a download. Tapping the
 * audio plays a cached copy or requests a download. The downloadingAttachment flag blocks repeat
 * requests, is kept in saved state, and is settled again on the next onStart.
 */
package com.valrenex.firsttouch.alerts.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.google.inject.Inject;
import com.valrenex.firsttouch.alerts.R;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.Attachment;
import com.valrenex.firsttouch.alerts.model.MediaDescriptor;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.calendar.utils.ICalendarHelper;
import com.valrenex.tokknox.storage.model.AttachmentsSource;

import java.io.File;
import java.util.Date;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Summary;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class AlertViewPresenterImpl implements AlertViewPresenter, ActivityLifeCycleListener {

    /**
     * Bundle key for downloadingAttachment, written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_KEY_DOWNLOADING_ATTACHMENT = "StateKey.downloadingAtt";

    private final Context context;
    private final AttachmentsSource attachmentsSource;
    private final IntentFilter timeChangedFilter;
    private final BroadcastReceiver timeChangedListener;
    private final AttachmentsSource.AttachmentsSourceListener attachmentsSourceListener;
    private final String emptyAlertSubject;
    private final String audioDescriptionFormat;
    private final String audioDownloadHint;
    private final String audioPlaybackHint;
    private final String audioDownloadProgress;
    private final String playbackErrorMessage;
    private final String downloadErrorMessage;
    private Alert alert;
    /**
     * Set by displayAlert, so later onStart calls only re-register listeners and do not redraw.
     */
    private boolean alertDisplayed;
    private AlertView view;
    /**
     * True from a download request until a result arrives or resumeAudioDownload settles it. While
     * it is true, audio taps are ignored.
     */
    private boolean downloadingAttachment;

    @Inject
    public AlertViewPresenterImpl(@NonNull Context context, @NonNull AttachmentsSource attachmentsSource) {
        // Only the application context is kept, and it is used for the receiver and for date
        // formatting. The strings are read once, below, from the resources of the given context.
        this.context = context.getApplicationContext();
        this.attachmentsSource = attachmentsSource;

        final Resources resources = context.getResources();
        emptyAlertSubject = resources.getString(R.string.fragment_alerts_list_empty_alert_subject);
        audioDescriptionFormat = resources.getString(R.string.fragment_view_alert_audio_description);
        audioDownloadHint = resources.getString(R.string.fragment_view_alert_hint_download);
        audioPlaybackHint = resources.getString(R.string.fragment_view_alert_hint_playback);
        audioDownloadProgress = resources.getString(R.string.progress_msg_download_attachment);
        playbackErrorMessage = resources.getString(R.string.error_msg_view_attachment_app_not_found);
        downloadErrorMessage = resources.getString(R.string.error_msg_download_attachment);

        // TIME_TICK arrives every minute, and the other two arrive when the clock or time zone is
        // changed, so the relative time label stays current.
        timeChangedFilter = new IntentFilter();
        timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        timeChangedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (alert != null && view != null) {
                    displayCreationTime(view, alert.getCreationTime());
                }
            }
        };

        attachmentsSourceListener = new AttachmentsSource.AttachmentsSourceListener() {

            @Override
            public void onAttachmentDownloaded(AttachmentsSource source,
                                               String url,
                                               String pathToDownloadedFile) {
                // The flag is cleared before the view check, so a later tap is accepted even if no
                // view is attached. The audio line is redrawn so its hint is recomputed from the
                // cache, and then the downloaded file is played at once.
                downloadingAttachment = false;

                if (alert != null && view != null) {
                    displayAudioAttachment(view, alert.findAttachmentByType("audio"));
                    if (!view.playbackMedia(Uri.fromFile(new File(pathToDownloadedFile)), "audio/*")) {
                        view.displayError(playbackErrorMessage);
                    }
                }
            }

            @Override
            public void onAttachmentNotFound(AttachmentsSource source, String url) {
                // Clearing the flag lets the user tap again to retry the download.
                downloadingAttachment = false;
                view.displayError(downloadErrorMessage);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored so a download started before recreation is resumed in onStart.
            downloadingAttachment = savedInstanceState.getBoolean(STATE_KEY_DOWNLOADING_ATTACHMENT);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(STATE_KEY_DOWNLOADING_ATTACHMENT, downloadingAttachment);
    }

    @Override
    public void onStart() {
        // Registered on every start and removed in onStop. The two must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        context.registerReceiver(timeChangedListener, timeChangedFilter);
        attachmentsSource.addListener(attachmentsSourceListener);

        // The alert is drawn once; later starts register the listeners again and resume a pending
        // download, and the time receiver keeps the time label fresh.
        if (!alertDisplayed) {
            if (alert == null) {
                throw new UnsupportedOperationException("Missing the alert to be displayed");
            }

            if (view == null) {
                throw new UnsupportedOperationException("Missing view to display the alert");
            }

            displayAlert(view, alert);
        }

        // A result that arrived while stopped was not delivered, so the pending download is
        // settled from the cache or requested again.
        if (downloadingAttachment) {
            resumeAudioDownload();
        }
    }

    /**
     * There are three outcomes. With no usable filename, the flag is cleared. With a cached copy,
     * the flag is cleared and the audio line is redrawn with the playback hint, but nothing is
     * played. Otherwise the download is requested again, the flag stays true, and progress is
     * shown.
     */
    private void resumeAudioDownload() {
        final Attachment audioAttachment = alert != null ? alert.findAttachmentByType("audio") : null;
        final String attFilename = audioAttachment != null ? getAudioAttachmentFilename(audioAttachment) : null;
        if (StringUtils.isBlank(attFilename)) {
            downloadingAttachment = false;
        } else if (getCachedAttachment("audio", attFilename) != null) {
            downloadingAttachment = false;
            if (view != null) {
                displayAudioAttachment(view, audioAttachment);
            }
        } else {
            attachmentsSource.download(attFilename, "audio");
            if (view != null) {
                view.displayProgress(audioDownloadProgress);
            }
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart, so results and clock broadcasts that arrive while stopped are not
        // delivered.
        attachmentsSource.removeListener(attachmentsSourceListener);
        context.unregisterReceiver(timeChangedListener);
    }

    @Override
    public void setAlert(@NonNull Alert alert) {
        this.alert = alert;
    }

    @Override
    public void setAlertView(@NonNull AlertView view) {
        this.view = view;
    }

    @Override
    public void onAudioAttachmentClicked(@NonNull AlertView view) {
        // Ignored while a download is pending, so repeated taps do not send duplicate requests. An
        // alert without an audio attachment, a media descriptor or a non-blank name does nothing.
        if (!downloadingAttachment) {
            final Attachment audioAttachment = alert.findAttachmentByType("audio");
            if (audioAttachment != null) {
                final String attFilename = getAudioAttachmentFilename(audioAttachment);

                if (!StringUtils.isBlank(attFilename)) {
                    final File cacheCopy = getCachedAttachment("audio", attFilename);
                    if (cacheCopy != null) {
                        playbackMedia(cacheCopy);
                    } else {
                        // The flag is set after the request. The result comes back through
                        // attachmentsSourceListener, which redraws the audio line and plays the
                        // file.
                        attachmentsSource.download(attFilename, "audio");
                        view.displayProgress(audioDownloadProgress);
                        downloadingAttachment = true;
                    }
                }
            }
        }
    }

    /**
     * A false return means the view could not play the file, which is shown as the playback error.
     */
    private void playbackMedia(File file) {
        if (!view.playbackMedia(Uri.fromFile(file), "audio/*")) {
            view.displayError(playbackErrorMessage);
        }
    }

    /**
     * Every part is set even when it is absent, with nulls for missing calendar or audio data, so
     * the view receives an explicit value for each field.
     */
    private void displayAlert(AlertView view, Alert alert) {
        displaySubject(view, alert.getSubject());
        displayMessage(view, alert.getMessage());
        displayCalendarAttachment(view, alert.findAttachmentByType("calendar"));
        displayAudioAttachment(view, alert.findAttachmentByType("audio"));
        displayCreationTime(view, alert.getCreationTime());
        alertDisplayed = true;
    }

    private void displaySubject(AlertView view, String subject) {
        // A null, empty or whitespace-only subject shows the placeholder text instead.
        view.setSubject(StringUtils.isBlank(subject) ? emptyAlertSubject : subject);
    }

    private void displayMessage(AlertView view, String message) {
        view.setMessage(message);
    }

    /**
     * Parse an iCal from the given attachment, and use the data contained in it to populate details
     * about the event.
     */
    private void displayCalendarAttachment(AlertView view, Attachment attachment) {
        // Any step that finds nothing leaves the title or time null, and the view still receives
        // both. The time needs both a start and an end. For example, an event with SUMMARY but no
        // DTEND gives a title and a null time.
        String eventTitle = null;
        String eventTime = null;

        if (attachment != null) {
            final String iCal = attachment.getText();
            if (StringUtils.isNotBlank(iCal)) {
                final Calendar iCalendar = ICalendarHelper.parse(iCal);
                if (iCalendar != null) {
                    // ical4j returns the first VEVENT, so any further events in the same calendar
                    // are not shown.
                    final Component calendarEvent = iCalendar.getComponent(Component.VEVENT);
                    if (calendarEvent != null && calendarEvent instanceof VEvent) {
                        final VEvent vEvent = (VEvent) calendarEvent;
                        final Summary eventName = vEvent.getSummary();
                        if (eventName != null) {
                            eventTitle = eventName.getValue();
                        }

                        Date startDate = null;
                        Date endDate = null;

                        final DtStart start = vEvent.getStartDate();
                        if (start != null) {
                            startDate = start.getDate();
                        }

                        final DtEnd end = vEvent.getEndDate();
                        if (end != null) {
                            endDate = end.getDate();
                        }

                        if (startDate != null && endDate != null) {
                            // The range is shown with abbreviated weekday, date, year and time.
                            // When start and end fall on the same day, formatDateRange prints that
                            // date once.
                            final int flags = DateUtils.FORMAT_SHOW_TIME |
                                    DateUtils.FORMAT_SHOW_WEEKDAY |
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_ABBREV_ALL;
                            eventTime = DateUtils.formatDateRange(context, startDate.getTime(),
                                    endDate.getTime(), flags);
                        }
                    }
                }
            }
        }

        view.setCalendarEvent(eventTitle, eventTime);
    }

    /**
     * An audio line is shown only when the attachment has a media descriptor with a non-blank
     * name. The hint says playback when a cached copy exists, and download otherwise.
     */
    private void displayAudioAttachment(AlertView view, Attachment attachment) {
        if (attachment == null) {
            view.setAudioAttachment(null, null);
        } else {
            final MediaDescriptor audioInfo = attachment.getMediaDescriptor();
            final String attFilename = getAudioAttachmentFilename(attachment);

            if (audioInfo == null || StringUtils.isBlank(attFilename)) {
                view.setAudioAttachment(null, null);
            } else {
                // Zero-valued leading and trailing parts are dropped. For example, 90000 ms
                // becomes "1 minute 30 seconds" and 60000 ms becomes "1 minute", and that text is
                // inserted into the description format.
                final String audioDescription = String.format(audioDescriptionFormat,
                        DurationFormatUtils.formatDurationWords(audioInfo.getDurationInMilliseconds(),
                                true, true));

                final File cacheCopy = getCachedAttachment("audio", attFilename);
                final String hint = cacheCopy != null ? audioPlaybackHint : audioDownloadHint;
                view.setAudioAttachment(audioDescription, hint);
            }
        }
    }

    @Nullable
    private String getAudioAttachmentFilename(Attachment attachment) {
        final MediaDescriptor audioInfo = attachment.getMediaDescriptor();
        return audioInfo != null ? audioInfo.getName() : null;
    }

    /**
     * Times within a week of now are shown relative to now, at second granularity, followed by the
     * clock time, and older ones switch to a numeric date. creationTime must not be null.
     */
    private void displayCreationTime(AlertView view, DateTime creationTime) {
        final CharSequence timeRelativeToNow = DateUtils.getRelativeDateTimeString(context,
                creationTime.getMillis(),
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_RELATIVE);
        view.setTime(timeRelativeToNow.toString());
    }

    @Nullable
    private File getCachedAttachment(@NonNull String type,
                                     @NonNull String filename) {
        return attachmentsSource.getCacheCopy(filename, type);
    }
}
