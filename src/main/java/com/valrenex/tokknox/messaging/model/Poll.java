/*
 * Holds a poll's question, its options, an optional end time and three flags, and carries them
 * across processes as a Parcelable. The end time is stored as an ISO-8601 string and parsed into a
 * Joda DateTime only when first asked for; setEndTime keeps both forms in step. The options list
 * is created on the first addOption. A poll without options therefore keeps a null list, which
 * getOptions hides behind an empty list and the parcel round trip keeps as null.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Poll implements Parcelable {
    public static final Creator<Poll> CREATOR = new Creator<Poll>() {
        @Override
        public Poll createFromParcel(Parcel in) {
            return new Poll(in);
        }

        @Override
        public Poll[] newArray(int size) {
            return new Poll[size];
        }
    };

    private List<PollOption> options;
    private String question;
    private String endDate;
    /**
     * Parsed form of endDate, rebuilt from it on demand; transient so serializers that honour the
     * modifier leave it out.
     */
    private transient DateTime endDateTime; // lazy value
    private boolean privateResult;
    private boolean openPoll;
    private boolean closed;

    public Poll() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts and corrupts every field after the change.
     */
    protected Poll(Parcel in) {
        question = in.readString();
        endDate = in.readString();
        privateResult = in.readInt() != 0;
        openPoll = in.readInt() != 0;
        closed = in.readInt() != 0;

        // A null array means the writer had a null options list, so options stays null rather than
        // becoming an empty list.
        PollOption[] arr = in.createTypedArray(PollOption.CREATOR);
        if (arr != null) {
            options = new ArrayList<PollOption>();
            Collections.addAll(options, arr);
        }
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(@NonNull String question) {
        if (StringUtils.isBlank(question)) {
            throw new IllegalArgumentException("Question must not be blank");
        }
        this.question = question;
    }

    /**
     * A blank endDate means no end time and returns null. A string that fails to parse prints the
     * error and leaves the cache null, so every later call parses again and returns null.
     */
    public DateTime getEndTime() {
        if (StringUtils.isBlank(endDate))
            return null;

        if (endDateTime == null) {
            try {
                endDateTime = DateTime.parse(endDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return endDateTime;
    }

    public void setEndTime(DateTime time) {
        if (time == null) {
            this.endDateTime = null;
            this.endDate = null;
        } else {
            this.endDateTime = time;
            // Formats in UTC with milliseconds and a Z zone, a form DateTime.parse in getEndTime
            // reads back.
            this.endDate = time.toString(ISODateTimeFormat.dateTime().withZoneUTC());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean value) {
        this.closed = value;
    }

    public boolean isResultPrivate() {
        return privateResult;
    }

    public void setResultPrivate(boolean value) {
        this.privateResult = value;
    }

    public boolean isMultipleOptionsInAnswerAllowed() {
        return openPoll;
    }

    public void setMultipleOptionsInAnswerAllowed(boolean value) {
        this.openPoll = value;
    }

    /**
     * When present the live internal list is returned, so changes to it change the poll; otherwise
     * the empty list is immutable and new options must go through addOption.
     */
    public List<PollOption> getOptions() {
        if (options == null) {
            return Collections.emptyList();
        }
        return options;
    }

    public void addOption(@NonNull PollOption option) {
        if (options == null) {
            this.options = new ArrayList<>();
        }
        options.add(option);
    }

    /**
     * An index of -1 (the PollOption default) means no attachment, so any option with a thumbnail
     * or image index of zero or more counts.
     */
    public boolean hasImageAttachments() {
        if (options != null) {
            for (PollOption op : options) {
                if (op.getImageAttachmentIndex() >= 0 || op.getThumbnailAttachmentIndex() >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(question);
        parcel.writeString(endDate);
        // Booleans travel as 1 or 0 ints and are read back as non-zero checks.
        parcel.writeInt(privateResult ? 1 : 0);
        parcel.writeInt(openPoll ? 1 : 0);
        parcel.writeInt(closed ? 1 : 0);
        parcel.writeTypedArray(options != null ? options.toArray(new PollOption[options.size()]) : null, i);
    }
}
