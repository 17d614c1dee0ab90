/*
 * Binds a poll sent by someone else into a recycled row. The row shows a question, up to six
 * options, an optional closing time, and a vote button while voting is allowed. Each option has a
 * preview image, its text and a marker for the user's own vote. The pie chart and per-option vote
 * counts appear only when results are not private. The constructor looks up each option's child
 * views once into parallel arrays indexed 0 to 5, and PollViewAssistant sets up the chart and
 * count views. bind then fills those arrays by option index and hides option rows beyond the
 * poll's option count.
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
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedPollMessage;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReceivedPollMessageViewHolder extends ReceivedMessageViewHolder {

    /**
     * Number of option rows in the layout. POLL_OPTION_LAYOUT_IDS and the per-option arrays below
     * all have this length.
     */
    private static final int POLL_OPTION_COUNT = 6;
    private static final int POLL_OPTION_LAYOUT_IDS[] = new int[]{
            R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5, R.id.option6
    };

    private TextView question;
    private TextView closingTimeText;
    private PieChart chart;

    public final View voteButton;
    public final View[] optionLayouts = new View[POLL_OPTION_COUNT];

    /**
     * previews, options, optionVotes and selectedIndicators run parallel to optionLayouts: index i
     * in each belongs to the same option row.
     */
    private RoundedImageView[] previews = new RoundedImageView[POLL_OPTION_COUNT];
    private TextView[] options = new TextView[POLL_OPTION_COUNT];
    private TextView[] optionVotes = new TextView[POLL_OPTION_COUNT];
    private View[] selectedIndicators = new View[POLL_OPTION_COUNT];
    /**
     * Fallback image for each option index. It is shown while a preview loads, when loading fails,
     * and when an option has no preview. bind reads entry i for each shown option, so the array
     * needs an entry for each one.
     */
    private Drawable[] defaultOptionPreviews;

    public ReceivedPollMessageViewHolder(@NonNull View pollView, @NonNull PollViewAssistant assistant) {
        super(pollView);
        question = (TextView) pollView.findViewById(R.id.question);
        closingTimeText = (TextView) pollView.findViewById(R.id.closingTime);

        chart = (PieChart) pollView.findViewById(R.id.chart);
        assistant.setUpChartView(chart, true);

        // Looks up the layout id at index i and stores that row's children at the same index in
        // the parallel arrays.
        for (int i = POLL_OPTION_LAYOUT_IDS.length - 1; i >= 0; i--) {
            optionLayouts[i] = pollView.findViewById(POLL_OPTION_LAYOUT_IDS[i]);
            findPollOptionViews(optionLayouts[i], i, assistant);
        }

        voteButton = pollView.findViewById(R.id.voteButton);
        voteButton.setFocusable(false);
        voteButton.setFocusableInTouchMode(false);

        defaultOptionPreviews = assistant.getDefaultOptionDrawables();
    }

    private void findPollOptionViews(View optionLayout, int index, PollViewAssistant assistant) {
        // The children are found by the platform ids icon1, text1, text2 and icon2, so every
        // option row layout must carry all four.
        previews[index] = (RoundedImageView) optionLayout.findViewById(android.R.id.icon1);
        options[index] = (TextView) optionLayout.findViewById(android.R.id.text1);
        optionVotes[index] = (TextView) optionLayout.findViewById(android.R.id.text2);
        selectedIndicators[index] = optionLayout.findViewById(android.R.id.icon2);
        assistant.setUpOptionView(optionVotes[index], index);
    }

    @Override
    public void bind(@NonNull BaseMessage message) {
        super.bind(message);

        if (message instanceof ReceivedPollMessage) {
            final PollMessage msg = ((ReceivedPollMessage) message).getPollMessage();

            question.setText(msg.getQuestion());

            // Private results hide the chart, and the same flag hides each option's vote count
            // further down.
            if (!msg.isResultPrivate()) {
                chart.setCenterText(msg.getVotedCountText());
                chart.setDescription(null);
                chart.setData(msg.getChartData());
                chart.getLegend().setEnabled(false);
                chart.invalidate();

                chart.setVisibility(View.VISIBLE);
            } else {
                chart.setVisibility(View.GONE);
            }

            final List<PollMessage.Option> pollOptions = msg.getOptions();
            // Options past the sixth are not shown, since the row count is capped at the arrays'
            // length.
            final int count = Math.min(options.length, pollOptions.size());
            for (int i = 0; i < count; i++) {
                final PollMessage.Option op = pollOptions.get(i);

                // A non-blank preview name loads through ThumbnailUtils, with the option's default
                // image shown while loading and on failure. Otherwise the default image is set
                // directly.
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

                // INVISIBLE, unlike GONE, keeps the marker's space in the layout whether or not
                // the user voted for this option.
                selectedIndicators[i].setVisibility(op.votedByMe ? View.VISIBLE : View.INVISIBLE);

                options[i].setText(op.description);

                if (msg.isResultPrivate()) {
                    optionVotes[i].setVisibility(View.GONE);
                } else {
                    optionVotes[i].setVisibility(View.VISIBLE);
                    optionVotes[i].setText(op.voteCountText);
                }

                optionLayouts[i].setVisibility(View.VISIBLE);
            }

            // Hides the rows from count up to the last one. With 2 options, j runs 4, 3, 2, 1 and
            // hides rows 5, 4, 3 and 2. With 6 or more options the loop does not run.
            for (int j = options.length - pollOptions.size(); j > 0; j--) {
                optionLayouts[count + j - 1].setVisibility(View.GONE);
            }

            final String closingTime = msg.getClosingTimeText();
            // Only null or empty text hides this line. Unlike the blank checks above,
            // whitespace-only text is still shown.
            if (StringUtils.isEmpty(closingTime)) {
                closingTimeText.setVisibility(View.GONE);
            } else {
                closingTimeText.setText(closingTime);
                closingTimeText.setVisibility(View.VISIBLE);
            }

            voteButton.setVisibility(msg.isVoteAllowed() ? View.VISIBLE : View.GONE);
        }
    }
}
