/*
 * Parcelable description of a media file that keeps name, format, width, height and duration as
 * raw strings. The numeric getters parse those strings on each call and return -1 when they can't.
 * Parcelling writes the five strings in a fixed order, and the Parcel constructor reads them back
 * in that same order.
 */
package com.valrenex.firsttouch.alerts.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

public class MediaDescriptor implements Parcelable {

	/**
	 * All fields stay as text; numeric meaning is applied only by the getters below, so unparsable
	 * values survive a parcel round trip unchanged.
	 */
	private String fileName;
	@SuppressWarnings("SpellCheckingInspection")
	private String fileFormat;
	private String width;
	private String height;
	private String duration;

	public MediaDescriptor() {
	}

	protected MediaDescriptor(Parcel in) {
		this.fileName = in.readString();
		this.fileFormat = in.readString();
		this.width = in.readString();
		this.height = in.readString();
		this.duration = in.readString();
	}

	public String getName() {
		return fileName;
	}
	@SuppressWarnings("unused")
	public String getFormat() {
		return fileFormat;
	}

	/**
	 * Parses on every call and returns -1 for null, blank or non-integer text. For example "12.5"
	 * makes Integer.valueOf throw, so the stack trace is printed and -1 is returned.
	 */
	public int getWidth() {
		int width = -1;
		if (StringUtils.isNotBlank(this.width)) {
			try {
				width = Integer.valueOf(this.width);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return width;
	}
	/**
	 * Follows the same parsing rule as getWidth: -1 for null, blank or non-integer text.
	 */
	public int getHeight() {
		int height = -1;
		if (StringUtils.isNotBlank(this.height)) {
			try {
				height = Integer.valueOf(this.height);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return height;
	}
	/**
	 * Treats the stored duration as seconds, possibly fractional, and truncates it to
	 * milliseconds. For example "2.75" gives 2750. Blank or unparsable text gives -1.
	 */
	@SuppressWarnings("WeakerAccess")
	public long getDurationInMilliseconds() {
		long ms = -1;
		if (StringUtils.isNotBlank(this.duration)) {
			try {
				ms = (long)(Double.valueOf(this.duration) * 1000);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ms;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor: name, format, width, height, duration.
		dest.writeString(this.fileName);
		dest.writeString(this.fileFormat);
		dest.writeString(this.width);
		dest.writeString(this.height);
		dest.writeString(this.duration);
	}

	public static final Parcelable.Creator<MediaDescriptor> CREATOR = new Parcelable.Creator<MediaDescriptor>() {
		@Override
		public MediaDescriptor createFromParcel(Parcel in) {
			return new MediaDescriptor(in);
		}

		@Override
		public MediaDescriptor[] newArray(int size) {
			return new MediaDescriptor[size];
		}
	};
}
