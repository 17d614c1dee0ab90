package com.valrenex.gps.calendar.model;

import android.support.annotation.Nullable;

import com.valrenex.firsttouch.calendar.model.Event;

/**
 * Opponent and uniform accessors; setting a blank value clears the property.
 */
public interface FirstTouchEvent extends Event {
	/**
	 * Opposing team.
	 * (string)
	 * @return the name
	 */
	@Nullable
	String getOpponent();

	/**
	 * Opposing team.
	 * (string)
	 * @param value the name
	 */
	void setOpponent(@Nullable final String value);

	/**
	 * Uniform to wear at the game.
	 * (string)
	 * @return the uniform
	 */
	@Nullable
	String getUniform();

	/**
	 * Uniform to wear at the event.
	 * (string)
	 * @param value the uniform
	 */
	void setUniform(@Nullable final String value);
}
