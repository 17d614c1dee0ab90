/*
 * Reads and writes game statistics kept as custom properties on the VEVENT component of an
 * iCalendar object. The statistics JSON is stored Base64-encoded in one property, alongside the
 * template file name and a published flag. The fragment decodes these on load and re-encodes them
 * on save. Every method rejects a null calendar with IllegalArgumentException and changes the
 * calendar in place.
 */
package com.valrenex.gps.calendar.gamestats;

import android.util.Base64;

import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.parameter.Value;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GameStatsCompat {

  private final static String TAG = "GameStatsCompat";

  /**
   * Holds the template file name; saveStatistics writes it only together with the statistics
   * property.
   */
  private final static String KEY_GAME_STATISTICS_TEMPLATE = 
      "X-PGN-GAMESTATISTICSTEMPLATEFILENAME";
  private final static String KEY_JSON_GAME_STATISTICS = 
      "X-PGN-JSONGAMESTATISTICS";
  /**
   * Holds TRUE or FALSE and is given a VALUE=BOOLEAN parameter when it is first created.
   */
  private final static String KEY_GAME_STATS_VISIBILITY =  
      "X-PGN-GAMESTATISTICSVISIBLE";
  
  /**
   * Never returns null. A missing VEVENT or property gives an empty object, and undecodable Base64
   * or invalid JSON is logged and also gives an empty object, so callers cannot tell absent data
   * from unreadable data.
   */
  public static JSONObject getStatistics(final Calendar iCal) {
    if (iCal == null) {
      throw new IllegalArgumentException("Must supply the iCalendar object");
    }

    String gameStatsBase64 = null;
    Component vEvent = iCal.getComponent(Component.VEVENT);
    if (vEvent != null) {
      Property property = vEvent.getProperty(KEY_JSON_GAME_STATISTICS);
      gameStatsBase64 = (property != null) ? property.getValue() : null;
    }
    JSONObject stats = null;
    if (gameStatsBase64 == null) {
      stats = new JSONObject();
    }
    else {
      String jsonStr = null;
      try {
        // The bytes are turned into a string with the platform charset, while saving encodes UTF-8.
        jsonStr = new String(Base64.decode(gameStatsBase64, Base64.DEFAULT));
        stats = new JSONObject(jsonStr);
      }
      catch (JSONException e) {
        e.printStackTrace();
        TokKnoxLog.e(TAG, "Failed to parse JSON game statistics! JSON: %s", jsonStr);
        stats = new JSONObject();
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
        TokKnoxLog.e(TAG, "Failed to decode base 64 representation of JSON game statistics!");
        stats = new JSONObject();
      }
    }
    return stats;
  }

  /**
   * Replaces rather than appends: both old properties are removed first, so the event never
   * carries two copies. A null or empty stats object removes the statistics and the template name
   * and adds nothing back; saving {} leaves neither property.
   */
  public static void saveStatistics(
      final Calendar iCal, 
      final JSONObject stats,
      final String templateName) {
    if (iCal == null) {
      throw new IllegalArgumentException("Must supply the iCalendar object");
    }

    if (templateName == null) {
      throw new IllegalArgumentException("Must supply the name of the template to use");
    }
    
    Component vEvent = iCal.getComponent(Component.VEVENT);
    
    // Remove existing JSON game stats string.
    Property oldProp = vEvent.getProperty(KEY_JSON_GAME_STATISTICS);
    if (oldProp != null) {
      vEvent.getProperties().remove(oldProp);
    }

    // Remove existing game stats template name
    oldProp = vEvent.getProperty(KEY_GAME_STATISTICS_TEMPLATE);
    if (oldProp != null) {
      vEvent.getProperties().remove(oldProp);
    }
    
    // Add the JSON game stats string in base 64 encoding
    String base64Str = null;
    if (stats != null && stats.length() > 0) {
      try {
        base64Str = Base64.encodeToString(stats.toString().getBytes("UTF-8"), Base64.DEFAULT);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        TokKnoxLog.e(TAG, "Failed to get the bytes of JSON game stats data. Exception: %s", e);
      }
    }
    // The template name is added only when statistics are; if setting its value throws after the
    // statistics property was added, only the statistics property remains.
    if (base64Str != null) {
      try {
        Property newStatsProp = PropertyFactoryImpl.getInstance().createProperty(KEY_JSON_GAME_STATISTICS);
        newStatsProp.setValue(base64Str);
        vEvent.getProperties().add(newStatsProp);
        
        Property newTplProp = PropertyFactoryImpl.getInstance().createProperty(KEY_GAME_STATISTICS_TEMPLATE);
        newTplProp.setValue(templateName);
        vEvent.getProperties().add(newTplProp);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns null when there is no VEVENT or no template property.
   */
  public static String getTemplateName(final Calendar iCal) {
    if (iCal == null) {
      throw new IllegalArgumentException("Must supply the iCalendar object");
    }

    String name = null;
    Component vEvent = iCal.getComponent(Component.VEVENT);
    if (vEvent != null) {
      Property property = vEvent.getProperty(KEY_GAME_STATISTICS_TEMPLATE);
      name = (property != null) ? property.getValue() : null;
    }
    return name;
  }

  /**
   * Only the value TRUE, in any case, counts as published; a missing VEVENT, a missing property or
   * any other value means not published.
   */
  public static boolean isStatisticsPublished(final Calendar iCal) {
    if (iCal == null) {
      throw new IllegalArgumentException("Must supply the iCalendar object");
    }
    
    boolean published = false;
    Component vEvent = iCal.getComponent(Component.VEVENT);
    if (vEvent != null) {
      Property property = vEvent.getProperty(KEY_GAME_STATS_VISIBILITY);
      if (property != null) {
        published = StringUtils.equalsIgnoreCase("TRUE", property.getValue());
      }
    }
    return published;
  }
  
  /**
   * Creates the property with a VALUE=BOOLEAN parameter on the first call and afterwards only
   * changes its value, so repeated calls keep a single property. Does nothing when the calendar
   * has no VEVENT.
   */
  public static void setStatisticsPublished(final Calendar iCal, boolean published) {
    if (iCal == null) {
      throw new IllegalArgumentException("Must supply the iCalendar object");
    }

    Component vEvent = iCal.getComponent(Component.VEVENT);
    if (vEvent != null) {
      Property property = vEvent.getProperty(KEY_GAME_STATS_VISIBILITY);
      if (property == null) {
        property = PropertyFactoryImpl.getInstance().createProperty(KEY_GAME_STATS_VISIBILITY);
        try {
          property.getParameters().add(
              ParameterFactoryImpl.getInstance().createParameter(Value.BOOLEAN.getName(), Value.BOOLEAN.getValue()));
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
        vEvent.getProperties().add(property);
      }
      try {
        property.setValue(published ? "TRUE" : "FALSE");
      } catch (IOException e) {
        e.printStackTrace();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }
}
