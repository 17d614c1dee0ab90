/*
 * Moves a map of per-player JSON statistics, keyed by player ID, between an event and two stored
 * forms. One form is a single Base64-encoded JSON object stored under the JSON key. The other is
 * one X-PGN-STATISTICS property per player, which carries a mailto address and a "Rating:N"
 * parameter. extract reads the JSON form first and then lays the iCal ratings over it, so those
 * ratings win. The event-based save writes both forms, while the string-based save rewrites only
 * the JSON property inside a serialized iCal message.
 */
package com.valrenex.gps.calendar.playerstats;

import android.util.Base64;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.contacts.model.ContactInfo;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.parameter.Cn;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to deal with the player stats storage and retrieval.
 */
public final class PlayerStatsCompat {
	private static final String TAG = "PlayerStatsCompat";

	/**
	 * Helper function to extract the player stats form the event.
	 *
	 * @param event The event
	 * @return Map of player stats associated with the event
	 */
	public static Map<String, JSONObject> extract(EventImpl event) {
		Map<String, JSONObject> stats = new HashMap<String, JSONObject>();
		String encodedStats = (String)event.getExtra(KEY_JSON_PLAYER_STATS);
		if (encodedStats != null) {
			try {
				// Base64.decode throws IllegalArgumentException on bad input, which is caught
				// below. The bytes are read with the default charset, the same charset that save's
				// getBytes uses to write them.
				String strPlayerStats = new String(Base64.decode(encodedStats, Base64.DEFAULT));
				JSONObject playerStats = new JSONObject(strPlayerStats);
				Iterator<String> itr = playerStats.keys();
				if (itr != null) {
					while (itr.hasNext()) {
						String playerId = itr.next();
						// optJSONObject returns null for values that are not objects, so a player
						// entry such as a bare number is skipped with a warning.
						JSONObject playerRatings = playerStats.optJSONObject(playerId);
						if (playerRatings != null) {
							stats.put(playerId, playerRatings);
						} else {
							TokKnoxLog.w(TAG, "Statistics of player with ID %s is not a JSON object!",
									playerId);
						}
					}
				}
			} catch (IllegalArgumentException e) {
				// A decoding or parsing failure drops only the JSON source; the iCal properties
				// below are still read.
				e.printStackTrace();
				TokKnoxLog.w(TAG, "Base 64 encoded player stats is invalid!");
			} catch (JSONException e) {
				e.printStackTrace();
				TokKnoxLog.w(TAG, "JSON player stats is malformed and not a valid JSON string!");
			}
		}

		// Also load from iCal properties
		for (Object extra : event.getExtraCollection("X-PGN-STATISTICS")) {
			// The cast relies on every extra under this key being a Property, which is how save
			// adds them.
			Property prop = (Property)extra;
			String playerId = null;
			int ratingVal = -1;
			String userName = prop.getValue();
			if (userName != null) {
				// The player ID is the text between the first ':' and the first '@'. For example,
				// "mailto:abc@pgnapps" has colonIx 6 and atIx 10, which gives "abc".
				int colonIx = userName.indexOf(':');
				int atIx = userName.indexOf('@');
				if (colonIx != -1 && atIx != -1 && colonIx < atIx) {
					playerId = userName.substring(colonIx + 1, atIx);
					Parameter param = prop.getParameter("X-PGN-STATISTICS");
					if (param != null) {
						String ratings = param.getValue();
						if (ratings != null) {
							int keyValSeparatorIx = ratings.indexOf(':');
							// The separator must exist and must not be the last character.
							// "Rating:" is rejected, while "Rating:7" parses to 7.
							if (keyValSeparatorIx != -1 && keyValSeparatorIx < ratings.length() - 1) {
								try {
									ratingVal = Integer.parseInt(ratings.substring(keyValSeparatorIx + 1));
								}
								catch (NumberFormatException e) {
									TokKnoxLog.w(TAG, "Malformed %s property. Invalid value of parameter %s!",
											"X-PGN-STATISTICS", "X-PGN-STATISTICS");
									continue;
								}

								// Ratings outside the allowed range are skipped silently, with no
								// warning.
								if (ratingVal < PlayerStats.MIN_RATING || ratingVal > PlayerStats.MAX_RATING) {
									continue;
								}
							} else {
								TokKnoxLog.w(TAG, "Malformed %s property. Value of parameter %s is malformed!",
										"X-PGN-STATISTICS", "X-PGN-STATISTICS");
								continue;
							}
						} else {
							TokKnoxLog.w(TAG, "Malformed %s property. Missing value of parameter %s!",
									"X-PGN-STATISTICS", "X-PGN-STATISTICS");
							continue;
						}
					} else {
						TokKnoxLog.w(TAG, "Malformed %s property. Parameter %s is missing!",
								"X-PGN-STATISTICS", "X-PGN-STATISTICS");
						continue;
					}
				} else {
					TokKnoxLog.w(TAG, "Malformed %s property value of %s!", "X-PGN-STATISTICS",
							userName);
					continue;
				}
			} else {
				TokKnoxLog.w(TAG, "Malformed %s property, value is missing!", "X-PGN-STATISTICS");
				continue;
			}

			// Process player rating
			JSONObject playerRatings = stats.get(playerId);
			if (playerRatings == null) {
				playerRatings = new JSONObject();
				stats.put(playerId, playerRatings);
			}
			try {
				// The rating is stored as a string, which matches the optString read in save.
				playerRatings.put("Rating",
						String.valueOf(ratingVal));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return stats;
	}

	/**
	 * Each entry in stats becomes one JSON member and one iCal property. players only supplies the
	 * CN display name, so a player without a contact gets no CN. At the end the JSON extra is
	 * overwritten with the Base64 form of every entry.
	 */
	public static void save(EventImpl event, Map<String, ContactInfo> players, Map<String, JSONObject> stats) {
		JSONObject playerStats = new JSONObject();
		// addExtra appends, so the old per-player properties are cleared first to stop earlier
		// saves from piling up.
		event.clearExtra("X-PGN-STATISTICS");
		for (String userId : stats.keySet()) {
			JSONObject stat = stats.get(userId);

			try {
				playerStats.put(userId, stat);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Property prop = PropertyFactoryImpl.getInstance().createProperty("X-PGN-STATISTICS");
			try {
				// This format mirrors the parsing in extract: user "abc" is written as
				// "mailto:abc@pgnapps" and read back as "abc".
				prop.setValue(String.format("mailto:%s@pgnapps", userId));
			} catch (IOException e) {
				TokKnoxLog.e(TAG, "Failed to create iCal %s property. Exception: %s", "X-PGN-STATISTICS", e);
			} catch (URISyntaxException e) {
				TokKnoxLog.e(TAG, "Failed to create iCal %s property. Exception: %s", "X-PGN-STATISTICS", e);
			} catch (ParseException e) {
				TokKnoxLog.e(TAG, "Failed to create iCal %s property. Exception: %s", "X-PGN-STATISTICS", e);
			}

			try {
				Parameter attendee = ParameterFactoryImpl.getInstance().createParameter("VALUE", "CAL-ADDRESS");
				prop.getParameters().add(attendee);
			} catch (URISyntaxException e) {
				TokKnoxLog.e(TAG, "Failed to update iCal %s property parameter VALUE. Exception: %s",
						"X-PGN-STATISTICS", e);
			}

			ContactInfo contactInfo = players.get(userId);
			String name = contactInfo != null ? contactInfo.name : null;
			if (name != null) {
				prop.getParameters().add(new Cn(name));
			}

			try {
				Parameter rating = ParameterFactoryImpl.getInstance().createParameter("X-PGN-STATISTICS",
						String.format("Rating:%s", stat.optString("Rating", "5")));
				prop.getParameters().add(rating);
			} catch (URISyntaxException e) {
				TokKnoxLog.e(TAG, "Failed to update iCal %s property parameter %s. Exception: %s",
						"X-PGN-STATISTICS", "X-PGN-STATISTICS", e);
			}

			event.addExtra("X-PGN-STATISTICS", prop);
		}

		String strJSONPlayerStats = playerStats.toString();
		// Encoding with the default charset pairs with the decoding in extract.
		String encodedJSONPlayerStats = Base64.encodeToString(strJSONPlayerStats.getBytes(), Base64.DEFAULT);
		event.setExtra(KEY_JSON_PLAYER_STATS, encodedJSONPlayerStats);
	}

	/**
	 * Saves the event player statistics into the supplied iCal message.
	 *
	 * @param iCalMsg The iCal message to modify
	 * @param stats The player statistics to save
	 * @return The modified iCal message
	 */
	public static String save(String iCalMsg, Map<String, JSONObject> stats) {
		if (iCalMsg == null ) {
			throw new IllegalArgumentException("Must supply the iCal message for modification");
		}

		String iCalMsgModified = null;
		CalendarBuilder builder = new CalendarBuilder();
		StringReader reader = new StringReader(iCalMsg);
		Calendar event = null;
		try {
			// Parse errors are only printed here; event stays null and is handled just below.
			event = builder.build(reader);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ParserException e1) {
			e1.printStackTrace();
		}
		finally {
			reader.close();
		}
		if (event == null) {
			TokKnoxLog.e(TAG, "Failed to parse iCal message of the event! iCal message was: %s", iCalMsg);
			// A message that cannot be parsed gives null, not the unchanged input.
			return null;
		}

		// Only the first VEVENT is changed. Any X-PGN-STATISTICS properties already in the message
		// are left as they are.
		Component vEvent = event.getComponent(Component.VEVENT);

		//
		// Remove the old statistics property
		//

		Property property = vEvent.getProperty(KEY_JSON_PLAYER_STATS);
		if (property != null) {
			// getProperty finds the first property with this name, and only that one is removed
			// before a new one may be added.
			vEvent.getProperties().remove(property);
		}

		//
		// Create the new property
		//

		if (stats != null && stats.size() > 0) {
			// Entries are copied one by one; an entry that fails is logged and left out, and the
			// rest are still saved.
			JSONObject jsonStats = new JSONObject();
			Iterator<String> keys = stats.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject jsonStat = stats.get(key);
				try {
					jsonStats.put(key, jsonStat);
				} catch (JSONException e) {
					e.printStackTrace();
					TokKnoxLog.e(TAG, "Failed to save statistics with key %s", key);
				}
			}

			String plainJSONStats = jsonStats.toString();
			// This is the same Base64 JSON encoding as the event-based save, so extract's decoding
			// applies to either output.
			String base64JSONStats = Base64.encodeToString(plainJSONStats.getBytes(), Base64.DEFAULT);

			property = PropertyFactoryImpl.getInstance().createProperty(KEY_JSON_PLAYER_STATS);
			try {
				property.setValue(base64JSONStats);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			// Null or empty stats leave the message with no JSON statistics property at all.
			property = null;
		}

		if (property != null) {
			vEvent.getProperties().add(property);
		}

		//
		// Output the iCal message
		//
		StringWriter sw = new StringWriter(256);
		CalendarOutputter calOutputter = new CalendarOutputter();
		try {
			// An IOException or ValidationException leaves iCalMsgModified null, so the caller
			// receives null.
			calOutputter.output(event, sw);
			iCalMsgModified = sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ValidationException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(sw);
		}

		return iCalMsgModified;
	}

	/**
	 * The same name is used for the event extra and for the iCal property of the serialized
	 * message.
	 */
	private static final String KEY_JSON_PLAYER_STATS = "X-PGN-JSONPLAYERSTATISTICS";
}
