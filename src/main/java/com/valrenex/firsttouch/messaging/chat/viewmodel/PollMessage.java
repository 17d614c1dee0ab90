/*
 * Holds the display state of one poll: question, optional closing-time text, voted count as text,
 * pie chart data and a list of option rows. It is not a chat list row itself. ReceivedPollMessage
 * and SentPollMessage each wrap one and delegate to its equals and hashCode. Only question is
 * final. closingTimeText, voteAllowed and resultPrivate change through setters, and Option fields
 * are public.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.mikephil.charting.data.PieData;

import java.util.Collections;
import java.util.List;

public class PollMessage {

    @NonNull
    private final String question;

    @Nullable
    private String closingTimeText;

    private boolean voteAllowed;

    @NonNull
    private String votedCountText;

    @NonNull
    private List<Option> options;

    /**
     * Kept for rendering only. equals and hashCode leave it out, so two polls that differ only in
     * chart data count as equal.
     */
    private PieData chartData;

    // Are results only viewable for the poll creator(private) or shared with all invitees(public)
    private boolean resultPrivate = true;

    public PollMessage(
        @NonNull String question,
        @NonNull String votedCountText,
        @NonNull PieData chartData,
        @NonNull List<Option> options) {
        this.question = question;
        this.votedCountText = votedCountText;
        this.chartData = chartData;
        this.options = options;
    }

    @NonNull
    public String getQuestion() {
        return question;
    }

    @Nullable
    public String getClosingTimeText() {
        return closingTimeText;
    }

    public void setClosingTimeText(@Nullable String closingTimeText) {
        this.closingTimeText = closingTimeText;
    }

    public boolean isVoteAllowed() {
        return voteAllowed;
    }

    public void setVoteAllowed(boolean voteAllowed) {
        this.voteAllowed = voteAllowed;
    }

    @NonNull
    public String getVotedCountText() {
        return votedCountText;
    }

    @NonNull
    public PieData getChartData() {
        return chartData;
    }

    @NonNull
    public List<Option> getOptions() {
        // Falls back to an empty immutable list when the field is null, so callers can iterate
        // without a check.
        return options != null ? options : Collections.<Option>emptyList();
    }

    public boolean isResultPrivate() {
        return resultPrivate;
    }

    public void setResultPrivate(boolean resultPrivate) {
        this.resultPrivate = resultPrivate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PollMessage lhs = (PollMessage) o;

        // closingTimeText is compared null-safely, so two nulls match but one null does not.
        // Option keeps Object's equals, so options match only when both lists hold the same Option
        // instances in the same order.
        return
            question.equals(lhs.question) &&
            (null != closingTimeText ? closingTimeText.equals(lhs.closingTimeText) : null == lhs.closingTimeText) &&
            voteAllowed == lhs.voteAllowed &&
            votedCountText.equals(lhs.votedCountText) &&
            options.equals(lhs.options) &&
            resultPrivate == lhs.resultPrivate;

    }

    @Override
    public int hashCode() {
        // Folds the same six fields that equals compares, in the same order, so equal polls hash
        // alike. A null closingTimeText contributes 0.
        int result = 58528 + question.hashCode();
        result = 31 * result + (closingTimeText != null ? closingTimeText.hashCode() : 0);
        result = 31 * result + (voteAllowed ? 1 : 0);
        result = 31 * result + (votedCountText.hashCode());
        result = 31 * result + (options.hashCode());
        result = 31 * result + (resultPrivate ? 1 : 0);
        return result;
    }

    /**
     * A public, mutable option row that keeps Object's identity-based equals and hashCode.
     */
    public static class Option {
        public String description;
        public String voteCountText;
        public boolean votedByMe;
        public String previewFileName;
        public String imageFileName;
    }
}
