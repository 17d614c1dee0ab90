/*
 * Binds a poll the user sent into a recycled row. The row shows the question, a pie chart, up to
 * six option rows and an optional closing time. Each option row has a preview image, text, a vote
 * count and an own-vote marker. While voting is allowed, an actions area with vote and end-poll
 * buttons is also shown. The constructor resolves every option row's child views once into
 * parallel arrays indexed by option, and PollViewAssistant prepares the chart and count views.
 * Unlike the received poll holder, this one shows the chart and counts whatever the privacy
 * setting.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.PollMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SentPollMessage;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SentPollMessageViewHolder extends MessageViewHolder {

    /**
     * Number of option rows in the layout, and the length of each per-option array.
     */
    private static final int POLL_OPTION_COUNT = 6;
    private static final int POLL_OPTION_LAYOUT_IDS[] = new int[]{
            R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5, R.id.option6
    };

    private TextView question;
    private TextView closingTimeText;
    private PieChart chart;

    private View actionsContainer;
    public final View voteButton;
    /**
     * Public so code outside the holder can reach it. The constructor turns its focus flags off.
     */
    public final View endPollButton;
    public final View deletePollButton;
    public final View[] optionLayouts = new View[POLL_OPTION_COUNT];

    private RoundedImageView[] previews = new RoundedImageView[POLL_OPTION_COUNT];
    private TextView[] options = new TextView[POLL_OPTION_COUNT];
    private TextView[] optionVotes = new TextView[POLL_OPTION_COUNT];
    private View[] selectedIndicators = new View[POLL_OPTION_COUNT];
    /**
     * One default image per option index, taken from the assistant. bind reads entry i for each
     * shown option.
     */
    private Drawable[] defaultOptionPreviews;

    public SentPollMessageViewHolder(@NonNull View pollView, @NonNull PollViewAssistant assistant) {
        super(pollView);
        question = (TextView) pollView.findViewById(R.id.question);
        closingTimeText = (TextView) pollView.findViewById(R.id.closingTime);

        chart = (PieChart) pollView.findViewById(R.id.chart);
        assistant.setUpChartView(chart, false);

        // Index i of the id table maps to index i of optionLayouts and of each child-view array.
        for (int i = POLL_OPTION_LAYOUT_IDS.length - 1; i >= 0; i--) {
            optionLayouts[i] = pollView.findViewById(POLL_OPTION_LAYOUT_IDS[i]);
            findPollOptionViews(optionLayouts[i], i, assistant);
        }

        // Container for the buttons. bind shows or hides it together with the vote and end-poll
        // buttons.
        actionsContainer = pollView.findViewById(R.id.actionsContainer);

        voteButton = pollView.findViewById(R.id.voteButton);
        voteButton.setFocusable(false);
        voteButton.setFocusableInTouchMode(false);

        endPollButton = pollView.findViewById(R.id.endPollButton);
        endPollButton.setFocusable(false);
        endPollButton.setFocusableInTouchMode(false);

        deletePollButton = pollView.findViewById(R.id.deleteButton);
        deletePollButton.setFocusable(false);
        deletePollButton.setFocusableInTouchMode(false);

        defaultOptionPreviews = assistant.getDefaultOptionDrawables();
    }

    private void findPollOptionViews(View optionLayout, int index, PollViewAssistant assistant) {
        // Expects each option row to hold views with the platform ids icon1, text1, text2 and
        // icon2.
        previews[index] = (RoundedImageView) optionLayout.findViewById(android.R.id.icon1);
        options[index] = (TextView) optionLayout.findViewById(android.R.id.text1);
        optionVotes[index] = (TextView) optionLayout.findViewById(android.R.id.text2);
        selectedIndicators[index] = optionLayout.findViewById(android.R.id.icon2);
        assistant.setUpOptionView(optionVotes[index], index);
    }

    @Override
    public void bind(@NonNull BaseMessage message) {
        super.bind(message);

        if (message instanceof SentPollMessage) {
            final PollMessage msg = ((SentPollMessage) message).getPollMessage();

            question.setText(msg.getQuestion());

            // The chart is filled again on every bind, and invalidate after setData makes it
            // redraw with the new data.
            chart.setCenterText(msg.getVotedCountText());
            chart.setDescription(null);
            chart.setData(msg.getChartData());
            chart.getLegend().setEnabled(false);
            chart.invalidate();

            final List<PollMessage.Option> pollOptions = msg.getOptions();
            // Options past the sixth are dropped. count is the number of rows that get filled.
            final int count = Math.min(options.length, pollOptions.size());
            for (int i = 0; i < count; i++) {
                final PollMessage.Option op = pollOptions.get(i);

                // The default image is used while loading, on failure, and when the preview name
                // is blank.
                if (StringUtils.isNotBlank(op.previewFileName)) {
                    ThumbnailUtils.loadPreview(itemView.getContext(), op.previewFileName, previews[i],
                            ThumbnailUtils.getDefaultOptions()
                                    .showImageOnLoading(defaultOptionPreviews[i])
                                    .showImageOnFail(defaultOptionPreviews[i])
                                    .displayer(new SimpleBitmapDisplayer())
                                    .build());
                } else {
                    previews[i].setImageDrawable(defaultOptionPreviews[i]);
                }

                // INVISIBLE keeps the marker's space, so the option text sits in the same place in
                // every row.
                selectedIndicators[i].setVisibility(op.votedByMe ? View.VISIBLE : View.INVISIBLE);

                options[i].setText(op.description);
                optionVotes[i].setText(op.voteCountText);

                optionLayouts[i].setVisibility(View.VISIBLE);
            }

            // Hides rows from count to 5. With 4 options, j runs 2, 1 and hides rows 5 and 4. With
            // six or more options the loop body never runs.
            for (int j = options.length - pollOptions.size(); j > 0; j--) {
                optionLayouts[count + j - 1].setVisibility(View.GONE);
            }

            final String closingTime = msg.getClosingTimeText();
            // Null or empty text hides the closing time, but whitespace-only text is still shown.
            if (StringUtils.isEmpty(closingTime)) {
                closingTimeText.setVisibility(View.GONE);
            } else {
                closingTimeText.setText(closingTime);
                closingTimeText.setVisibility(View.VISIBLE);
            }

            // isVoteAllowed shows or hides the container and both buttons together.
            if (msg.isVoteAllowed()) {
                actionsContainer.setVisibility(View.VISIBLE);
                voteButton.setVisibility(View.VISIBLE);
                endPollButton.setVisibility(View.VISIBLE);
            } else {
                actionsContainer.setVisibility(View.GONE);
                voteButton.setVisibility(View.GONE);
                endPollButton.setVisibility(View.GONE);
            }

        }
    }
}
