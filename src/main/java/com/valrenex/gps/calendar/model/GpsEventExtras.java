/*
 * Collects the custom property keys for game events and the labels used for game statistics. It
 * also has helpers that read and write a score stored as text in the form "mine:theirs". Both
 * parse methods split the text at the first colon and, after logging, return -1 when the format or
 * the number is invalid. formatScore writes the same form back.
 */
package com.valrenex.gps.calendar.model;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Locale;

public class GpsEventExtras {
	/** First Touch event properties **/
	public static final String KEY_OPPOSING_TEAM = "X-PGN-OPPOSINGTEAM";
	public static final String KEY_UNIFORM = "X-PGN-DRESSCODE";
	public static final String KEY_SCORES = "X-PGN-SCORE";
	public static final String KEY_GAME_STATS = "X-PGN-GAMESTATISTICS";
	public static final String KEY_GAME_STATS_VISIBILITY = "X-PGN-GAMESTATISTICSVISIBLE";
	public static final String KEY_PLAYER_RATINGS_VISIBLE = "X-PGN-PLAYERRATINGVISIBLE";
	public static final String KEY_MVP = "X-PGN-MVP";
	public static final String KEY_HOME_TEAM = "X-PGN-HOMETEAM";
	public static final String KEY_AWAY_TEAM = "X-PGN-AWAYTEAM";
	public static final String KEY_PLAYER_STATISTICS = "X-PGN-STATISTICS";
	public static final String KEY_PLAYER_STATS_TEMPLATE_NAME= "X-PGN-PLAYERSTATISTICSTEMPLATEFILENAME";

	/** Game Statistics **/
	public static final String GAME_STATS_MY_SHOTS = "Shots For";
	public static final String GAME_STATS_OPPONENT_SHOTS = "Shots Against";
	public static final String GAME_STATS_MY_YELLOW_CARDS = "Yellow Cards";
	public static final String GAME_STATS_MY_RED_CARDS = "Red Cards";
	public static final String GAME_STATS_MY_CORNERS = "Corners For";
	public static final String GAME_STATS_OPPONENT_CORNERS = "Corners Against";


	/**
	 * This alias of KEY_OPPOSING_TEAM names the same property under a second constant.
	 */
	public static final String KEY_OPPONENT = KEY_OPPOSING_TEAM;

	/** Absence Reasons **/
	public static final String ABSENT_EXCUSE_OTHER = "Other";

	private static final String TAG = "GpsEventExtras";

	private GpsEventExtras() {
	}

	public static int parseMyScore(@NonNull final String scoreField) {
		int myScore = -1;
		// The check idx > 0 needs at least one character before the colon, so "3:1" gives 3 while
		// ":1" and "31" give -1. Only the left side is checked, so "3:" still gives 3.
		final int idx = scoreField.indexOf(':');
		if (idx > 0) {
			try {
				myScore = Integer.parseInt(scoreField.substring(0, idx));
			} catch (final NumberFormatException nfe) {
				TokKnoxLog.e(TAG, "Failed to parse my score in %s", scoreField);
			}
		} else {
			TokKnoxLog.e(TAG, "Incorrect score format in %s", scoreField);
		}
		return myScore;
	}

	public static int parseOpponentScore(@NonNull final String scoreField) {
		int oppScore = -1;
		final int idx = scoreField.indexOf(':');
		// This also needs at least one character after the colon, so "3:" gives -1 and "3:1" gives
		// 1. Everything after the first colon is parsed, so "3:1:2" fails with
		// NumberFormatException and returns -1.
		if (idx > 0 && idx < scoreField.length() - 1) {
			try {
				oppScore = Integer.parseInt(scoreField.substring(idx + 1));
			} catch (final NumberFormatException nfe) {
				TokKnoxLog.e(TAG, "Failed to parse opponent score in %s", scoreField);
			}
		} else {
			TokKnoxLog.e(TAG, "Incorrect score format in %s", scoreField);
		}
		return oppScore;
	}

	public static String formatScore(final int myScore, final int yourScore) {
		// Locale.US keeps the digits ASCII so the parse methods can read the output back, for
		// example formatScore(2, 0) gives "2:0".
		return String.format(Locale.US, "%d:%d", myScore, yourScore);
	}
}
