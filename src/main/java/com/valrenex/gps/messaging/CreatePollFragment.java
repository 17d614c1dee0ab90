/*
 * Builds a poll from a question, six option rows that each take text and an optional image, an
 * optional end time and two switches, then hands the poll and one flat attachment list to sendPoll
 * when the done item is tapped. Option images come from a system picker or are shown in
 * DisplayImageAttachmentActivity. Between startActivityForResult and onActivityResult,
 * workingOnOptionAttachmentIndex holds the option in question, and each path resets it to -1. The
 * end time is chosen with a date picker followed by a time picker, and pickedYear, pickedMonth and
 * pickedDay carry the date from one callback to the next. Saved state keeps texts, end time, the
 * picked date and every option's attachments as one flat list plus per-option counts, rebuilt in
 * onCreate and onViewCreated.
 */
package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Fragment for creating a new poll.
 */
public class CreatePollFragment extends BaseCreatePollFragment
        implements CalendarDatePickerDialogFragment.OnDateSetListener, RadialTimePickerDialogFragment.OnTimeSetListener {

    /**
     * Keys under which onSaveInstanceState stores the form and onCreate or onViewCreated read it
     * back.
     */
    private static final String STATE_KEY_QUESTION = "StateKey.question";
    private static final String STATE_KEY_OPTION_TEXTS = "StateKey.optionTexts";
    private static final String STATE_KEY_END_TIME = "StateKey.endTime";
    private static final String STATE_KEY_PICKED_YEAR = "StateKey.pickedYear";
    private static final String STATE_KEY_PICKED_MONTH = "StateKey.pickedMonth";
    private static final String STATE_KEY_PICKED_DAY = "StateKey.pickedDay";
    private static final String STATE_KEY_WORKING_ON_ATTACHMENT_INDEX = "StateKey.workingAttIndex";
    /**
     * The attachments of all options are saved as one flat list, plus an int array giving how many
     * of them belong to each option, in option order.
     */
    private static final String STATE_KEY_MESSAGE_ATTACHMENTS= "StateKey.msgAtts";
    private static final String STATE_KEY_MESSAGE_ATTACHMENTS_DISTRIBUTION = "StateKey.optAttDist";
    /**
     * Request codes let onActivityResult tell a gallery pick apart from the image viewer; any
     * other code goes to the superclass.
     */
    private static final int ACTIVITY_REQ_PICK_FROM_GALLERY = 1;
    private static final int ACTIVITY_REQ_EDIT_OPTION_IMAGE = 2;
    /**
     * Number of option rows; the option inputs, preview views and attachment arrays are all
     * indexed 0 to 5 by option.
     */
    private static final int OPTIONS_COUNT = 6;
    /**
     * Tags let a picker that is still showing be found in the child fragment manager after
     * recreation, so onActivityCreated can register this instance as its listener again.
     */
    private static final String TAG_DATE_PICKER = "DatePickerFrag";
    private static final String TAG_TIME_PICKER = "TimePickerFrag";

    /**
     * The group id is put in the arguments bundle so it survives recreation of the fragment; this
     * class never reads that key itself.
     */
    public static CreatePollFragment newInstance(@NonNull String groupId) {
        Bundle args = new Bundle();

        args.putString("ArgsKey.groupId", groupId);

        CreatePollFragment frag = new CreatePollFragment();
        frag.setArguments(args);

        return frag;
    }

    private TextInputLayout questionLayout;
    private EditText questionInput;
    private EditText[] optionInputs;
    private ImageView[] optionAttachmentViews;
    private View endTimeContainer;
    /**
     * Option whose image is being picked or viewed, or -1 when there is none; while it is 0 or
     * more, taps on the previews are ignored.
     */
    private int workingOnOptionAttachmentIndex = -1;
    /**
     * Per option, null or the prepared attachments, where onDone takes index 0 as the thumbnail
     * and index 1 as the full image. The array stays null until a preparation succeeds or saved
     * attachments are restored.
     */
    private AttachmentsList[] optionAttachments;
    private TextView endTimeText;
    /**
     * Null means the poll has no end time; the end time switch, onDone and hasEdits all test for
     * this.
     */
    private DateTime endTime;
    private DateFormat endDateFormat;
    private DateFormat endTimeFormat;
    /**
     * Date chosen in onDateSet, kept until onTimeSet joins it with the time; the month is stored
     * 1-based for Joda, while the picker reports it 0-based.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private SwitchCompat multipleOptionsSwitch;
    private SwitchCompat resultVisibilitySwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the picked date, the pending index and the attachments are restored here; texts and
        // end time need the views, so onViewCreated restores them.
        if (null != savedInstanceState) {
            pickedYear = savedInstanceState.getInt(STATE_KEY_PICKED_YEAR);
            pickedMonth = savedInstanceState.getInt(STATE_KEY_PICKED_MONTH);
            pickedDay = savedInstanceState.getInt(STATE_KEY_PICKED_DAY);
            workingOnOptionAttachmentIndex = savedInstanceState.getInt(STATE_KEY_WORKING_ON_ATTACHMENT_INDEX, -1);

            // Counts are taken in order from the front of the flat list: a distribution of
            // {0,2,2,0,0,0} with four attachments gives option 1 the first two and option 2 the
            // next two, and the other options stay null.
            int[] optAttDist = savedInstanceState.getIntArray(STATE_KEY_MESSAGE_ATTACHMENTS_DISTRIBUTION);
            ArrayList<Attachment> msgAtts = savedInstanceState.getParcelableArrayList(STATE_KEY_MESSAGE_ATTACHMENTS);

            if (null != optAttDist && null != msgAtts) {
                optionAttachments = new AttachmentsList[optAttDist.length];

                int i = 0;
                for (int optAtts : optAttDist) {
                    if (optAtts > 0) {
                        // Capacity 2 matches the thumbnail and full image that each option holds.
                        optionAttachments[i] = new AttachmentsList(2);
                        for (int a = 0; a < optAtts; a++) {
                            // remove(0) consumes the flat list, so the next option starts right
                            // where this one ended.
                            optionAttachments[i].add(msgAtts.remove(0));
                        }
                    }
                    i++;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All six texts are saved, including empty ones; onViewCreated only sets the non-blank
        // ones back.
        String[] optionTexts = new String[OPTIONS_COUNT];
        for (int i = 0; i < OPTIONS_COUNT; i++) {
            optionTexts[i] = optionInputs[i].getText().toString();
        }
        outState.putStringArray(STATE_KEY_OPTION_TEXTS, optionTexts);

        String question = questionInput.getText().toString();
        if (StringUtils.isNotBlank(question)) {
            outState.putString(STATE_KEY_QUESTION, question);
        }

        // The end time is stored as epoch millis; when the key is absent, the restored form has no
        // end time.
        if (endTime != null) {
            outState.putLong(STATE_KEY_END_TIME, endTime.getMillis());
        }

        outState.putInt(STATE_KEY_PICKED_YEAR, pickedYear);
        outState.putInt(STATE_KEY_PICKED_MONTH, pickedMonth);
        outState.putInt(STATE_KEY_PICKED_DAY, pickedDay);

        // -1 is never written, because onCreate reads the key with -1 as its default.
        if (workingOnOptionAttachmentIndex >= 0) {
            outState.putInt(STATE_KEY_WORKING_ON_ATTACHMENT_INDEX, workingOnOptionAttachmentIndex);
        }

        // Flattening: with options 1 and 2 holding two attachments each, this gives {0,2,2,0,0,0}
        // and a list of four. Nothing is written when no option has attachments, so onCreate
        // leaves the array null.
        if (optionAttachments != null) {
            ArrayList<Attachment> msgAtts = new ArrayList<>();
            int[] optAttDist = new int[optionAttachments.length];
            int i = 0;
            for (AttachmentsList list : optionAttachments) {
                if (list != null && !list.isEmpty()) {
                    optAttDist[i] = list.size();
                    msgAtts.addAll(list);
                } else {
                    optAttDist[i] = 0;
                }
                i++;
            }
            if (!msgAtts.isEmpty()) {
                outState.putIntArray(STATE_KEY_MESSAGE_ATTACHMENTS_DISTRIBUTION, optAttDist);
                outState.putParcelableArrayList(STATE_KEY_MESSAGE_ATTACHMENTS, msgAtts);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // A picker dialog that was showing is recreated with the activity; setting this instance
        // as its listener again makes its result reach the current fragment.
        if (null != savedInstanceState) {
            final CalendarDatePickerDialogFragment datePickerFrag = (CalendarDatePickerDialogFragment) getChildFragmentManager().findFragmentByTag(TAG_DATE_PICKER);
            if (datePickerFrag != null) {
                datePickerFrag.setOnDateSetListener(this);
            }
            final RadialTimePickerDialogFragment timePickerFrag = (RadialTimePickerDialogFragment) getChildFragmentManager().findFragmentByTag(TAG_TIME_PICKER);
            if (timePickerFrag != null) {
                timePickerFrag.setOnTimeSetListener(this);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The done item runs validation and sending; every other item goes to the superclass.
        if (R.id.action_done == item.getItemId()) {
            onDone();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_poll, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resultVisibilitySwitch = (SwitchCompat) view.findViewById(R.id.resultVisibilitySwitch);
        endTimeContainer = view.findViewById(R.id.endTimeContainer);
        endTimeText = (TextView) view.findViewById(R.id.endTime);
        multipleOptionsSwitch = (SwitchCompat) view.findViewById(R.id.multipleOptionsSwitch);
        questionLayout = (TextInputLayout) view.findViewById(R.id.questionLayout);
        questionInput = questionLayout.getEditText();

        // Each option row uses the same child ids, so every lookup is scoped to its container
        // first.
        TextInputLayout[] optionLayouts = new TextInputLayout[]{
                (TextInputLayout) view.findViewById(R.id.optionContainer1).findViewById(R.id.optionLayout),
                (TextInputLayout) view.findViewById(R.id.optionContainer2).findViewById(R.id.optionLayout),
                (TextInputLayout) view.findViewById(R.id.optionContainer3).findViewById(R.id.optionLayout),
                (TextInputLayout) view.findViewById(R.id.optionContainer4).findViewById(R.id.optionLayout),
                (TextInputLayout) view.findViewById(R.id.optionContainer5).findViewById(R.id.optionLayout),
                (TextInputLayout) view.findViewById(R.id.optionContainer6).findViewById(R.id.optionLayout)
        };

        optionInputs = new EditText[OPTIONS_COUNT];
        optionInputs[0] = optionLayouts[0].getEditText();
        optionInputs[1] = optionLayouts[1].getEditText();
        optionInputs[2] = optionLayouts[2].getEditText();
        optionInputs[3] = optionLayouts[3].getEditText();
        optionInputs[4] = optionLayouts[4].getEditText();
        optionInputs[5] = optionLayouts[5].getEditText();

        optionAttachmentViews = new ImageView[OPTIONS_COUNT];
        optionAttachmentViews[0] = (ImageView) view.findViewById(R.id.optionContainer1).findViewById(R.id.preview);
        optionAttachmentViews[1] = (ImageView) view.findViewById(R.id.optionContainer2).findViewById(R.id.preview);
        optionAttachmentViews[2] = (ImageView) view.findViewById(R.id.optionContainer3).findViewById(R.id.preview);
        optionAttachmentViews[3] = (ImageView) view.findViewById(R.id.optionContainer4).findViewById(R.id.preview);
        optionAttachmentViews[4] = (ImageView) view.findViewById(R.id.optionContainer5).findViewById(R.id.preview);
        optionAttachmentViews[5] = (ImageView) view.findViewById(R.id.optionContainer6).findViewById(R.id.preview);

        ((SwitchCompat) view.findViewById(R.id.endTimeSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    if (endDateFormat == null) {
                        endDateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
                    }
                    if (endTimeFormat == null) {
                        endTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
                    }
                    if (endTime == null) {
                        endTime = DateTime.now().plusWeeks(1);
                        updateEndTimeText();
                    }
                    endTimeContainer.setVisibility(View.VISIBLE);
                } else {
                    endTime = null;
                    updateEndTimeText();
                    endTimeContainer.setVisibility(View.GONE);
                }
            }
        });

        // Opens the date picker seeded with the current end time, turning Joda's 1 to 12 month
        // into the picker's 0-based month. It needs endTime to be set, which the switch does
        // before it shows this container.
        endTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CalendarDatePickerDialogFragment.newInstance(CreatePollFragment.this, endTime.getYear(), endTime.getMonthOfYear() - 1, endTime.getDayOfMonth())
                        .show(getChildFragmentManager(), TAG_DATE_PICKER);
            }
        });

        questionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The question error is cleared once text is typed; clearing the text does not
                // bring the error back.
                if (s.length() > 0) questionLayout.setError(null);
            }
        });

        // The hint shows the 1-based row number, so row index 0 is labelled with 1.
        String hintFormat = getString(R.string.fragment_create_poll_label_option_format);
        for (int i = 0; i < OPTIONS_COUNT; i++) {
            optionLayouts[i].setHint(String.format(hintFormat, i + 1));
            // The tapped view is compared with each preview to find its row, because the inner i
            // shadows the loop variable. A row that already has an image opens the viewer, and an
            // empty row opens the picker.
            optionAttachmentViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (workingOnOptionAttachmentIndex < 0) {
                        int i = 0;
                        for (View imgThumb : optionAttachmentViews) {
                            if (imgThumb == v) {
                                if (null != optionAttachments && null != optionAttachments[i]) {
                                    viewOptionAttachment(i);
                                } else {
                                    chooseOptionAttachment(i);
                                }
                            }

                            i++;
                        }
                    }
                }
            });

            // Rows whose attachments were restored in onCreate show the thumbnail at index 0;
            // other rows show the placeholder.
            if (optionAttachments != null && optionAttachments[i] != null) {
                showAttachmentThumbnail(optionAttachmentViews[i], optionAttachments[i].get(0).getInfo().getFileName());
            } else {
                showAttachmentThumbnail(optionAttachmentViews[i], null);
            }
        }

        // Blank saved texts are skipped, so the fields keep whatever the views already hold.
        if (null != savedInstanceState) {
            String question = savedInstanceState.getString(STATE_KEY_QUESTION);
            if (StringUtils.isNotBlank(question)) {
                questionInput.setText(question);
            }
            String[] optionTexts = savedInstanceState.getStringArray(STATE_KEY_OPTION_TEXTS);
            if (null != optionTexts) {
                for (int i = 0; i < OPTIONS_COUNT; i++) {
                    if (StringUtils.isNotBlank(optionTexts[i])) {
                        optionInputs[i].setText(optionTexts[i]);
                    }
                }
            }
            // The end time comes back only if onSaveInstanceState wrote one.
            if (savedInstanceState.containsKey(STATE_KEY_END_TIME)) {
                endTime = new DateTime(savedInstanceState.getLong(STATE_KEY_END_TIME));
                updateEndTimeText();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For content URIs the ContentResolver gives the MIME type, and for file URIs it is
        // derived from the extension. Other schemes leave it null.
        if (ACTIVITY_REQ_PICK_FROM_GALLERY == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                Uri picked = data.getData();
                String scheme = picked.getScheme();
                String mimeType = null;
                if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, scheme)) {
                    ContentResolver cr = getActivity().getContentResolver();
                    mimeType = cr.getType(picked);
                } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, scheme)) {
                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(picked.toString());
                    if (fileExt != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                    }
                }

                // startsWithIgnoreCase is false for null, so an unknown type is rejected like a
                // non-image and the pending index is cleared. For an image, the pending index
                // stays set until the preparation callbacks below reset it.
                if (StringUtils.startsWithIgnoreCase(mimeType, "image/")) {
                    prepareOptionAttachment(picked, workingOnOptionAttachmentIndex);
                } else {
                    workingOnOptionAttachmentIndex = -1;
                    ProgressUtils.showError(getActivity(), getString(R.string.error_msg_unsupported_poll_attachment));
                }
            } else {
                // The pick was cancelled, so the pending state ends and the previews accept taps
                // again.
                workingOnOptionAttachmentIndex = -1;
            }
        } else if (ACTIVITY_REQ_EDIT_OPTION_IMAGE == requestCode) {
            // Only RESULT_DELETE removes the option's image; any other viewer result just ends the
            // pending state.
            if (DisplayImageAttachmentActivity.RESULT_DELETE == resultCode) {
                deleteOptionAttachment(workingOnOptionAttachmentIndex);
            } else {
                workingOnOptionAttachmentIndex = -1;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the date, with the month moved from 0-based to 1-based, and goes straight to a
     * 24-hour time picker seeded with the current end time's hour and minute.
     */
    @Override
    public void onDateSet(final CalendarDatePickerDialogFragment dialog, final int year, final int monthOfYear, final int dayOfMonth) {
        pickedYear = year;
        pickedMonth = monthOfYear + 1;
        pickedDay = dayOfMonth;

        RadialTimePickerDialogFragment.newInstance(this, endTime.getHourOfDay(), endTime.getMinuteOfHour(), true)
                .show(getChildFragmentManager(), TAG_TIME_PICKER);
    }

    @Override
    public void onTimeSet(final RadialTimePickerDialogFragment dialog, final int hourOfDay, final int minute) {
        // Builds the end time in the default time zone, with seconds and milliseconds at zero; a
        // time of 14:30 gives the picked day at 14:30:00.000.
        endTime = new DateTime(pickedYear, pickedMonth, pickedDay, hourOfDay, minute, 0, 0);
        updateEndTimeText();
    }

    /**
     * The formats are created here too, since onTimeSet or a restore can call this before the
     * switch has created them. The text is the date and the time joined by a comma, both in the
     * device's formats.
     */
    private void updateEndTimeText() {
        if (endTime != null) {
            if (endDateFormat == null) {
                endDateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            }
            if (endTimeFormat == null) {
                endTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            }
            endTimeText.setText(String.format("%s, %s", endDateFormat.format(endTime.toDate()), endTimeFormat.format(endTime.toDate())));
        } else {
            endTimeText.setText(null);
        }
    }

    /**
     * Checks run in order: end time in the future, then question, then option texts, then option
     * count. The first failure shows an error and nothing is sent.
     */
    private void onDone() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(questionInput.getWindowToken(), 0);

        // An end time equal to or before the current moment is rejected.
        if (endTime != null && !endTime.isAfterNow()) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_poll_end_time_invalid);
        } else {
            Editable edit = questionInput.getText();
            if (StringUtils.isBlank(edit)) {
                questionInput.setError(getString(R.string.error_msg_poll_question_missing));
            } else {
                questionInput.setError(null);
                Poll poll = new Poll();
                poll.setMultipleOptionsInAnswerAllowed(multipleOptionsSwitch.isChecked());
                // The switch says whether results are visible, so its state is inverted into the
                // private flag.
                poll.setResultPrivate(!resultVisibilitySwitch.isChecked());
                poll.setQuestion(edit.toString());
                poll.setEndTime(endTime);
                AttachmentsList attList = null;
                // Blank rows are skipped, so filling rows 1 and 3 gives two options. Images go
                // into one shared list, and each option records its positions: with images on
                // options 0 and 2 the list is [thumb0, img0, thumb2, img2], giving indices 0/1 and
                // 2/3.
                for (int i = 0; i < OPTIONS_COUNT; i++) {
                    edit = optionInputs[i].getText();
                    if (StringUtils.isNotBlank(edit)) {
                        PollOption pollOption = new PollOption();
                        pollOption.setText(edit.toString());
                        poll.addOption(pollOption);
                        if (optionAttachments != null && optionAttachments[i] != null) {
                            if (null == attList) {
                                attList = new AttachmentsList();
                            }

                            int attListSize = attList.size();
                            attList.add(optionAttachments[i].get(0));
                            pollOption.setThumbnailAttachmentIndex(attListSize);
                            attList.add(optionAttachments[i].get(1));
                            pollOption.setImageAttachmentIndex(attListSize + 1);
                        }
                    } else if (optionAttachments != null && optionAttachments[i] != null) {
                        ProgressUtils.showError(getActivity(), String.format(getString(R.string.error_msg_poll_option_text_missing_format), i + 1));
                        return;
                    }
                }

                // Fewer than two non-blank options are rejected. The progress dialog shown here is
                // dismissed in the success or failure callback.
                if (poll.getOptions().size() < 2) {
                    ProgressUtils.showError(getActivity(), R.string.error_msg_poll_option_insufficient);
                } else {
                    ProgressUtils.showProgressDialog(this, R.string.progress_msg_create_poll);
                    sendPoll(poll, attList);
                }
            }
        }
    }

    @Override
    protected void onCreatePollSucceeded(@NonNull Message pollMessage) {
        ProgressUtils.dismissProgressDialog(this);
        super.onCreatePollSucceeded(pollMessage);
    }

    @Override
    protected void onCreatePollFailed(SpiceException e) {
        super.onCreatePollFailed(e);
        ProgressUtils.dismissProgressDialog(this);
        ProgressUtils.showError(getActivity(), R.string.error_msg_create_poll);
    }

    /**
     * The viewer gets the full image at index 1 and may delete it; the stored index tells
     * onActivityResult which option a delete applies to.
     */
    protected void viewOptionAttachment(int index) {
        workingOnOptionAttachmentIndex = index;
        startActivityForResult(new Intent(getActivity(), DisplayImageAttachmentActivity.class)
                        .putExtra("Extras.allowDelete", true)
                        .putExtra("Extras.image", optionAttachments[index].get(1).getInfo().getFileName())
                , ACTIVITY_REQ_EDIT_OPTION_IMAGE
        );
    }

    /**
     * Opens the system content picker limited to images; the result returns under
     * ACTIVITY_REQ_PICK_FROM_GALLERY and its MIME type is checked again there.
     */
    private void chooseOptionAttachment(int index) {
        workingOnOptionAttachmentIndex = index;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ACTIVITY_REQ_PICK_FROM_GALLERY);
    }

    /**
     * Removes both local files, thumbnail and full image, then drops the option's list, ends the
     * pending state and restores the placeholder.
     */
    private void deleteOptionAttachment(int index) {
        File file = new File(optionAttachments[index].get(0).getInfo().getFileName());
        if (file.delete()) {
        }
        file = new File(optionAttachments[index].get(1).getInfo().getFileName());
        if (file.delete()) {
        }
        optionAttachments[index] = null;
        workingOnOptionAttachmentIndex = -1;
        if (optionAttachmentViews[index] != null) {
            showAttachmentThumbnail(optionAttachmentViews[index], null);
        }
    }

    @Override
    protected void onOptionAttachmentPreparationSucceeded(int index, @NonNull AttachmentsList attachments) {
        workingOnOptionAttachmentIndex = -1;
        if (optionAttachments == null) {
            optionAttachments = new AttachmentsList[OPTIONS_COUNT];
        }
        optionAttachments[index] = attachments;
        showAttachmentThumbnail(optionAttachmentViews[index], attachments.get(0).getInfo().getFileName());
    }

    private void showAttachmentThumbnail(ImageView v, String localFileName) {
        if (localFileName != null) {
            ThumbnailUtils.loadLocalImage(getActivity(), localFileName, v);
        } else {
            v.setImageResource(R.drawable.create_poll_option_attachment);
        }
    }

    @Override
    protected void onOptionAttachmentPreparationFailed(int index, Exception e) {
        workingOnOptionAttachmentIndex = -1;
        if (optionAttachments != null) {
            optionAttachments[index] = null;
        }
        ProgressUtils.showError(getActivity(), R.string.error_msg_new_message_attachment);
    }

    @Override
    public boolean hasEdits() {
        boolean result = true;

        if (!StringUtils.isNotBlank(questionInput.getText()) && endTime == null) {
            for (EditText ed : optionInputs) {
                if (StringUtils.isNotBlank(ed.getText())) {
                    return result;
                }
            }
            if (this.optionAttachments != null) {
                for (AttachmentsList atts : optionAttachments) {
                    if (atts != null && !atts.isEmpty()) {
                        return result;
                    }
                }
            }
            result = super.hasEdits();
        }

        return result;
    }
}
