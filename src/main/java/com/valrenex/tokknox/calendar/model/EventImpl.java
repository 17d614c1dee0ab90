/*
 * Represents one calendar event. A few values are kept in plain fields: ids, location, summary,
 * description, and the start and end as ISO 8601 strings. Everything else lives in an iCalendar
 * document, held either as raw text (iCalMsg) or as a parsed ical4j Calendar (iCal). Reads call
 * tryParseICal, which parses the text once, keeps the result in iCal and drops the text. Writes go
 * through the setICalEventProperty overloads, which parse the same way or build a new calendar
 * holding one VEVENT, then add, replace or remove properties on that VEVENT. Recurrence,
 * cancellation, rescheduling, RSVP, color and reminders exist only as iCal properties or VALARM
 * components, and getICalDefinition serializes iCal whenever the raw text has been dropped.
 */
package com.valrenex.tokknox.calendar.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.utils.DateUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TimeUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactory;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactory;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.parameter.XParameter;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

//TODO: Ideally I'd like to more cleanly separate the use of iCal4j, to keep it internal and not let it escape out of this class
public class EventImpl implements Event
{
    /**
     * Log tag passed to every TokKnoxLog call in this class.
     */
    private static final String TAG = "EventImpl";

    /**
     * Names of the custom X- properties that this class reads and writes on the VEVENT; KEY_NOTE
     * is also used as a parameter name on ATTENDEE and STATUS properties.
     */
    protected static final String KEY_COLOR = "X-PGN-COLOR";
    protected static final String KEY_SUB_LOCATION = "X-PGN-SUBLOCATION";
    protected static final String KEY_CALENDAR_ID = "X-PGN-CALID";
    protected static final String KEY_ATTENDEE = "X-PGN-ATTENDEE";
    protected static final String KEY_PUBLISH_RSVP = "X-PGN-ATTENDEERESPONSEVISIBLE";
    protected static final String KEY_NOTE = "X-PGN-NOTE";
    protected static final String KEY_RESCHEDULED_DATE = "X-PGN-RESCHEDULEDDATE";
    protected static final String KEY_RESCHEDULED = "X-PGN-RESCHEDULED";

    private String id;
    private String relatedto;
    private String calendarId;
    private String location;
    private String description;
    private String summary;
    /**
     * Start instant as an ISO 8601 UTC string, written by setStartTime and parsed on every
     * getStartTime call; dtend works the same way for the end.
     */
    private String dtstart;
    private String dtend;
    private String updated;
    /**
     * Parsed form of the iCalendar document; being transient, it is left out of Java
     * serialization, while iCalMsg is not. After a successful parse iCalMsg is set to null, so at
     * most one of the two normally holds content.
     */
    private transient net.fortuna.ical4j.model.Calendar iCal;
    /**
     * Raw iCalendar text that has not been parsed yet; getICalDefinition returns it unchanged
     * while it is non-null.
     */
    private String iCalMsg;
    private String iCalUid;
    private String creatorId;
    /**
     * Returned as is by getChildren.
     */
    private List<Event.ChildInfo> childEvents;

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public String getParentEventId()
    {
        // Returns null for a null or blank related id. Otherwise it strips a trailing "@pgnapps"
        // once, so "abc@pgnapps" gives "abc" and "abc" stays "abc"; the setter stores its argument
        // without adding the suffix.
        String parentId = null;
        if (StringUtils.isNotBlank(relatedto))
        {
            parentId = relatedto;
            if (StringUtils.endsWith(parentId, "@pgnapps"))
            {
                parentId = parentId.substring(0, parentId.length() - "@pgnapps".length());
            }
        }
        return parentId;
    }

    @Override
    public void setParentEventId(String parentId)
    {
        relatedto = parentId;
    }

    @Override
    public String getCalendarId()
    {
        return calendarId;
    }

    @Override
    public void setCalendarId(String calendarId)
    {
        this.calendarId = calendarId;
        // The calendar id is also mirrored into the X-PGN-CALID property, replacing the value of
        // the first one present; a null id updates only the field and leaves any existing property
        // as it was.
        if (this.calendarId != null)
        {
            setICalEventProperty(KEY_CALENDAR_ID, this.calendarId, true);
        }
    }

    @Override
    public String getCreatorId()
    {
        return creatorId;
    }

    @Override
    public void setCreatorId(String creatorId)
    {
        this.creatorId = creatorId;
        if (this.creatorId != null)
        {
            // The creator id is written into the VEVENT's UID property; the separate iCalUid field
            // is not touched.
            setICalEventProperty(Property.UID, this.creatorId, true);
        }
    }

    @Override
    public String getLocation()
    {
        return location;
    }

    @Override
    public void setLocation(String location)
    {
        this.location = location;
        // A null location goes to the string overload, which removes every LOCATION property from
        // the VEVENT.
        setICalEventProperty(Property.LOCATION, this.location, true);
    }

    @Override
    public String getSubLocation()
    {
        // The sub-location has no field; it is read from the first X-PGN-SUBLOCATION property and
        // is null when there is no calendar or no such property.
        return (String) getExtra(KEY_SUB_LOCATION);
    }

    @Override
    public void setSubLocation(String sublocation)
    {
        setICalEventProperty(KEY_SUB_LOCATION, sublocation, true);
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public void setDescription(String description)
    {
        this.description = description;
        // Passing null removes every DESCRIPTION property, in the same way as for location.
        setICalEventProperty(Property.DESCRIPTION, this.description, true);
    }

    @Override
    public String getSummary()
    {
        return summary;
    }

    @Override
    public void setSummary(String summary)
    {
        this.summary = summary;
        // The summary field is also read by addAlarmToCalendar, so alarms added after this call
        // use the new text in their description.
        setICalEventProperty(Property.SUMMARY, this.summary, true);
    }

    @Override
    public String getCategory()
    {
        // Only the value of the first CATEGORIES property is returned.
        return (String) getExtra(Property.CATEGORIES);
    }

    @Override
    public void setCategory(String category)
    {
        setICalEventProperty(Property.CATEGORIES, category, true);
    }

    @Override
    public java.util.Calendar getStartTime()
    {
        //TODO: It's a code smell to be passing back a non-null dummy object
        java.util.Calendar start = null;

        // Both a missing string and a parse failure fall through to the epoch fallback below.
        if (dtstart != null)
        {
            try
            {
                start = DateUtils.fromISO8601String(dtstart);
            }
            catch (ParseException e)
            {
                TokKnoxLog.e(TAG, "Failed to parse start time of %s", dtstart);
            }
        }

        //TODO: It's a code smell to be passing back a non-null dummy object
        if (start == null)
        {
            // The fallback is the epoch instant in the default time zone, so callers cannot tell a
            // missing start from a real start at epoch 0.
            start = java.util.Calendar.getInstance();
            start.setTimeInMillis(0);
        }

        return start;
    }

    @Override
    public void setStartTime(java.util.Calendar start)
    {
        if (start == null)
        {
            dtstart = null;
        }
        else
        {
            // The field and the DTSTART property are both derived from the same instant in UTC,
            // one in ISO 8601 form and one in iCal form.
            dtstart = DateUtils.toISO8601StringUTC(start);
            setICalEventProperty(Property.DTSTART, DateUtils.toICalStringUTC(start), true);
        }
    }

    @Override
    public java.util.Calendar getEndTime()
    {
        //TODO: It's a code smell to be passing back a non-null dummy object
        java.util.Calendar end = null;

        // Same parsing and epoch fallback as getStartTime, applied to the end string.
        if (dtend != null)
        {
            try
            {
                end = DateUtils.fromISO8601String(dtend);
            }
            catch (ParseException e)
            {
                TokKnoxLog.e(TAG, "Failed to parse end time of %s", dtend);
            }
        }

        //TODO: It's a code smell to be passing back a non-null dummy object
        if (end == null)
        {
            end = java.util.Calendar.getInstance();
            end.setTimeInMillis(0);
        }

        return end;
    }

    @Override
    public void setEndTime(java.util.Calendar end)
    {
        if (end == null)
        {
            dtend = null;
        }
        else
        {
            // The end is stored the same way as the start: as ISO 8601 UTC in the field and as a
            // DTEND property in iCal UTC form.
            dtend = DateUtils.toISO8601StringUTC(end);
            setICalEventProperty(Property.DTEND, DateUtils.toICalStringUTC(end), true);
        }
    }

    @Override
    public String getICalDefinition()
    {
        String calDef = null;

        // While iCalMsg is non-null no parse has taken place, so the text is still the current
        // definition and is returned without re-serializing.
        if (iCalMsg != null)
        {
            calDef = iCalMsg;
        }
        else if (iCal != null)
        {
            StringWriter buff = new StringWriter(256);

            // CalendarOutputter validates the calendar by default, so a calendar that fails
            // validation is logged and this method returns null instead of a partial string.
            CalendarOutputter outputter = new CalendarOutputter();
            try
            {
                outputter.output(iCal, buff);
                calDef = buff.toString();
            }
            catch (IOException | ValidationException e)
            {
                TokKnoxLog.e(TAG, "Failed to convert iCal into string, exception: %s", e);
            }
            finally
            {
                try
                {
                    buff.close();
                }
                catch (IOException e)
                {
                    TokKnoxLog.e(TAG, "Failed to close writer after outputting iCalMsg, exception: %s", e);
                }
            }
        }

        // Null when no definition was ever given and no property was set.
        return calDef;
    }

    @Override
    public void setICalDefinition(String definition)
    {
        // Clearing iCal discards any parsed calendar together with edits not yet serialized, so
        // the next read or write re-parses this text.
        iCalMsg = definition;
        iCal = null;
    }

    @Override
    public String getICalUid()
    {
        return iCalUid;
    }

    @Override
    public void setICalUid(String uid)
    {
        this.iCalUid = uid;
    }

    @Override
    public Collection<InviteeInfo> getRepliedInvitees()
    {
        // Each ATTENDEE property of the VEVENT becomes one InviteeInfo, in document order; the
        // cast below relies on these properties being Attendee instances.
        List<Object> xAttendeesResponse = getExtraCollection(Property.ATTENDEE);
        ArrayList<InviteeInfo> repliedInvitees = new ArrayList<InviteeInfo>(xAttendeesResponse.size());

        for (Object attendeeResponseObj : xAttendeesResponse)
        {
            Attendee attendeeResponse = (Attendee) attendeeResponseObj;

            InviteeInfo r = new InviteeInfo();

            URI addr = attendeeResponse.getCalAddress();
            // Only mailto addresses yield an id, and the scheme is matched case-insensitively; for
            // other schemes r.id keeps its default value.
            if (addr != null && addr.getScheme() != null &&
                    "mailto".compareToIgnoreCase(addr.getScheme()) == 0)
            {
                String userIdAtPgn = addr.getSchemeSpecificPart();
                // The id is the part before the first '@', so "mailto:u123@host" gives "u123"; an
                // address without '@' is used whole.
                int pos = userIdAtPgn.indexOf('@');
                if (-1 == pos)
                {
                    r.id = userIdAtPgn;
                }
                else
                {
                    r.id = userIdAtPgn.substring(0, pos);
                }
            }

            PartStat partStat = (PartStat) attendeeResponse.getParameter(Parameter.PARTSTAT);
            // attending is set only for PARTSTAT=ACCEPTED; DECLINED, TENTATIVE or a missing
            // PARTSTAT all leave the default.
            if (partStat != null &&
                    (PartStat.ACCEPTED.getValue()).equals(partStat.getValue()))
            {
                r.attending = true;
            }

            // A decline reason is read from the custom X-PGN-NOTE parameter on the attendee.
            Parameter note = attendeeResponse.getParameter(KEY_NOTE);
            if (note != null)
            {
                r.declineReason = note.getValue();
            }

            repliedInvitees.add(r);
        }

        return repliedInvitees;
    }

    @Override
    public void setRepliedInvitees(Collection<InviteeInfo> responses)
    {
        List<InviteeInfo> l = new ArrayList<InviteeInfo>(responses);
        //TODO: Implement
    }

    public Recur getRecurrence()
    {
        // Only the first RRULE is read; null means the event does not repeat.
        RRule rruleProp = (RRule) getICalEventProperty(Property.RRULE);
        return rruleProp != null ? rruleProp.getRecur() : null;
    }

    public void setRecurrence(Recur recurrence)
    {
        if (recurrence == null)
        {
            // A null recurrence removes every RRULE through the string overload.
            setICalEventProperty(Property.RRULE, (String) null, true);
        }
        else
        {
            RRule rrule = new RRule(recurrence);
            // The Property overload removes only the first existing RRULE before it appends the
            // new one.
            setICalEventProperty(rrule, true);
        }
    }

    @Override
    public Object getExtra(String name)
    {
        String extra = null;

        // Reads never create a calendar; with no definition, or text that fails to parse, the
        // result is null.
        if (tryParseICal())
        {
            Component iCalEvent = iCal.getComponent(Component.VEVENT);
            if (iCalEvent != null)
            {
                Property prop = iCalEvent.getProperty(name);
                if (prop != null)
                {
                    // Only the first property with this name counts, and its string value is
                    // returned typed as Object.
                    extra = prop.getValue();
                }
            }
        }

        return extra;
    }

    @Override
    public List<Object> getExtraCollection(String name)
    {
        List<Object> extraItems;

        if (tryParseICal())
        {
            Component iCalEvent = iCal.getComponent(Component.VEVENT);
            if (iCalEvent != null)
            {
                // The list holds the ical4j Property objects themselves, not their values, so
                // callers cast them, as getRepliedInvitees does with Attendee.
                PropertyList props = iCalEvent.getProperties(name);
                if (props != null)
                {
                    extraItems = new ArrayList<Object>(props.size());
                    Iterator itr = props.iterator();
                    while (itr.hasNext())
                    {
                        extraItems.add((Property) itr.next());
                    }
                    return extraItems;
                }
            }
        }

        // Any failure path returns an immutable empty list, never null.
        extraItems = Collections.emptyList();
        return extraItems;
    }

    @Override
    public void setExtra(String name, Object value)
    {
        Object container = null;
        // A Property is stored under its own name, and the name argument is ignored; it replaces
        // the first existing property with that name.
        if (value instanceof Property)
        {
            container = value;
            setICalEventProperty((Property) container, true);
        }
        else
        {
            // Other values are stored as their toString text, and null removes every property with
            // this name.
            container = value != null ? value.toString() : null;
            setICalEventProperty(name, (String) container, true);
        }
    }

    @Override
    public void addExtra(String name, Object value)
    {
        Object container = null;
        if (value instanceof Property)
        {
            container = value;
            // Passing false makes both paths append a new property even when one with this name
            // exists.
            setICalEventProperty((Property) container, false);
        }
        else
        {
            // Unlike setExtra, a null value is not allowed here, because toString is called on it.
            container = value.toString();
            setICalEventProperty(name, (String) container, false);
        }
    }

    @Override
    public void clearExtra(String name)
    {
        //Only clear the extra if the iCal can be parsed
        if (tryParseICal())
        {
            Component iCalEvent = iCal.getComponent(Component.VEVENT);
            PropertyList allProps = iCalEvent.getProperties();
            // getProperties(name) gives a separate filtered list, so removing its items from the
            // full list does not disturb the iterator.
            PropertyList props = iCalEvent.getProperties(name);
            if (props != null && props.size() > 0)
            {
                Iterator itr = props.iterator();
                while (itr.hasNext())
                {
                    allProps.remove(itr.next());
                }
            }
        }
    }

    /**
     * Loads or creates the calendar, then writes a text value on the first VEVENT. A null value
     * removes every property with this name. Otherwise, when overwriting and a property exists,
     * the value of the first match is changed in place and any duplicates stay; in every other
     * case a new property is created by name through PropertyFactoryImpl and appended.
     */
    private void setICalEventProperty(String name, String value, boolean overwriteIfExists)
    {
        // Try to parse the iCal message
        if (iCal == null)
        {
            if (iCalMsg != null)
            {
                StringReader sreader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try
                {
                    iCal = builder.build(sreader);
                    // From here on iCal is the only source of truth; getICalDefinition rebuilds
                    // the text from it.
                    iCalMsg = null; //iCal will get updated during write
                }
                catch (IOException | ParserException e)
                {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally
                {
                    sreader.close();
                }
            }
            else  // No previous iCal message, generate a new iCal event
            {
                // A fresh calendar gets the PRODID and VERSION properties that iCalendar requires,
                // plus one empty VEVENT to receive the event's properties.
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                iCal.getComponents().add(new VEvent());
            }
        }

        // iCal is still null only when parsing failed; the text stays in iCalMsg and this write is
        // dropped.
        if (iCal == null)
        {
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store extra with key %s", name);
        }
        else
        {
            Component calEvent = iCal.getComponent(Component.VEVENT);

            if (value == null)
            {
                PropertyList allProps = calEvent.getProperties();
                PropertyList props = calEvent.getProperties(name);
                // The count is taken once from the filtered list while removal happens on the full
                // list, so the loop indexes stay valid.
                for (int i = 0, numToRemove = props.size(); i < numToRemove; i++)
                {
                    allProps.remove(props.get(i));
                }
            }
            else
            {
                Property prop = calEvent.getProperty(name);
                // A property is appended when none exists yet or when duplicates are wanted;
                // otherwise the existing one is reused.
                if (prop == null || !overwriteIfExists)
                {
                    try
                    {
                        prop = PropertyFactoryImpl.getInstance().createProperty(name);
                        prop.setValue(value);
                        calEvent.getProperties().add(prop);
                    }
                    catch (IOException | URISyntaxException | ParseException e)
                    {
                        TokKnoxLog.e(TAG, "Failed to create property %s and set to %s, exception: %s",
                                name, value, e);
                    }
                }
                else
                {
                    try
                    {
                        prop.setValue(value);
                    }
                    catch (IOException | URISyntaxException | ParseException e)
                    {
                        TokKnoxLog.e(TAG, "Failed to set property %s to %s, exception: %s",
                                name, value, e);
                    }
                }
            }
        }
    }

    /**
     * Same load-or-create step as the string overload, but stores a ready-made Property under its
     * own name. When overwriting, it removes only the first existing property with that name
     * before appending; in every other case the property is simply appended.
     */
    private void setICalEventProperty(Property prop, boolean overwriteIfExists)
    {
        // Try to parse the iCal message
        if (iCal == null)
        {
            if (iCalMsg != null)
            {
                StringReader sreader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try
                {
                    iCal = builder.build(sreader);
                    iCalMsg = null; //iCal will get updated during write
                }
                catch (IOException | ParserException e)
                {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally
                {
                    sreader.close();
                }
            }
            else  // No previous iCal message, generate a new iCal event
            {
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                iCal.getComponents().add(new VEvent());
            }
        }

        if (iCal == null)
        {
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store property %s", prop.getName());
        }
        else
        {
            Component calEvent = iCal.getComponent(Component.VEVENT);

            // With overwriteIfExists true and no existing property, this falls to the append
            // branch, which gives the same result as inserting.
            Property p = calEvent.getProperty(prop.getName());
            if (p != null && overwriteIfExists)
            {
                calEvent.getProperties().remove(p);
                calEvent.getProperties().add(prop);
            }
            else
            {
                calEvent.getProperties().add(prop);
            }
        }
    }

    /**
     * Returns one Reminder for each top-level VALARM whose TRIGGER is a duration; triggers given
     * as an absolute date-time are skipped. setReminders and addAlarmToCalendar keep alarms at the
     * same top level, not inside the VEVENT.
     */
    public List<Reminder> getReminders()
    {
        List<Reminder> alerts;

        if (tryParseICal())
        {
            //TODO: Consider only taking the first alarm, and if multiple alarms to extra only
            //TODO: Doing so considerable simplify the data model across data source
            ComponentList vAlarms = iCal.getComponents(Component.VALARM);
            final int numAlarms = vAlarms.size();
            alerts = new ArrayList<Reminder>(numAlarms);
            for (int iAlarm = 0; iAlarm < numAlarms; ++iAlarm)
            {
                VAlarm alarm = (VAlarm) vAlarms.get(iAlarm);
                Trigger trigger = alarm.getTrigger();
                if (trigger != null)
                {
                    Dur duration = trigger.getDuration();
                    if (duration != null)
                    {
                        // The Dur fields are copied without its sign, so a trigger of -PT15M and
                        // one of PT15M both give a 15-minute period; addAlarmToCalendar adds the
                        // minus sign back when writing.
                        Period time = new Period(0, 0, duration.getWeeks(), duration.getDays(),
                                duration.getHours(), duration
                                .getMinutes(), duration.getSeconds(), 0);
                        alerts.add(new Reminder(time));
                    }
                }
            }
        }
        else
        {
            alerts = Collections.emptyList();
        }

        return alerts;
    }

    /**
     * Replaces all top-level VALARM components with one alarm per reminder, creating the calendar
     * first if needed. A null or empty list just removes the existing alarms.
     */
    public void setReminders(List<Reminder> alerts)
    {
        // Try to parse the iCal message
        if (iCal == null)
        {
            if (iCalMsg != null)
            {
                StringReader sreader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try
                {
                    iCal = builder.build(sreader);
                    iCalMsg = null; //iCal will get updated during write
                }
                catch (IOException | ParserException e)
                {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally
                {
                    sreader.close();
                }
            }
            else  // No previous iCal message, generate a new iCal event
            {
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                iCal.getComponents().add(new VEvent());
            }
        }

        if (iCal == null)
        {
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store alerts!");
        }
        else
        {
            ComponentList allComps = iCal.getComponents();
            ComponentList allAlarms = iCal.getComponents(Component.VALARM);
            // The alarm list is filtered separately from allComps, so its size is fixed before
            // removal starts.
            for (int i = 0, numAlarms = allAlarms.size(); i < numAlarms; ++i)
            {
                allComps.remove(allAlarms.get(i));
            }

            if (alerts != null && alerts.size() > 0)
            {
                // The formatter is used only to render the reminder period inside each alarm's
                // DESCRIPTION text.
                PeriodFormatter reminderTimeFormatter =
                        TimeUtils.getPeriodFormatter(null);

                for (Reminder r : alerts)
                {
                    addAlarmToCalendar(iCal, r, reminderTimeFormatter);
                }
            }
        }
    }

    /**
     * Converts the first RRULE into a day count: DAILY gives 1 and WEEKLY gives 7, each multiplied
     * by a positive INTERVAL. For example, FREQ=WEEKLY;INTERVAL=2 gives 14 and
     * FREQ=DAILY;INTERVAL=3 gives 3. No RRULE gives 0.
     */
    @Override
    public int getRepeat()
    {
        int repeat = 0;
        RRule rrule = (RRule) getICalEventProperty(Property.RRULE);
        if (rrule != null)
        {
            Recur recur = rrule.getRecur();
            if (recur != null)
            {
                String freq = recur.getFrequency();
                if (Recur.DAILY.equals(freq))
                {
                    repeat = 1;
                }
                else if (Recur.WEEKLY.equals(freq))
                {
                    repeat = 7;
                }
                else
                {
                    // Any other frequency logs a warning and returns 0, as if there were no rule.
                    TokKnoxLog
                            .w(TAG, "Unsupported RRULE frequency of %s, pretending not seeing this rrule.", freq);
                    return repeat;
                }
                int interval = recur.getInterval();
                // An unset or non-positive interval leaves the base value unchanged.
                if (interval > 0)
                {
                    repeat *= interval;
                }
            }
        }

        return repeat;
    }

    @Override
    public void setRepeat(int repeat)
    {
        // The UNTIL of the current rule is read first so that changing the frequency keeps the
        // end-repeat date.
        RRule oldRRule = (RRule) getICalEventProperty(Property.RRULE);
        Date endDate = null;
        if (oldRRule != null)
        {
            Recur oldRecur = oldRRule.getRecur();
            if (oldRecur != null)
            {
                endDate = oldRecur.getUntil();
            }
        }

        Recur recur = null;
        // 7 gives FREQ=WEEKLY and 14 gives weekly with INTERVAL=2; the monthly and yearly
        // constants map to their frequencies, and REPEAT_TIME_NONE leaves recur null so the rule
        // is removed.
        switch (repeat)
        {
            case REPEAT_TIME_NONE:
                // Clear all recurrence details, and remove the property.
                break;

            case 7:
                recur = new Recur();
                recur.setFrequency(Recur.WEEKLY);
                break;

            case 14:
                recur = new Recur();
                recur.setFrequency(Recur.WEEKLY);
                recur.setInterval(2);
                break;

            case REPEAT_TIME_MONTHLY:
                recur = new Recur();
                recur.setFrequency(Recur.MONTHLY);
                break;

            case REPEAT_TIME_YEARLY:
                recur = new Recur();
                recur.setFrequency(Recur.YEARLY);
                break;

            default:
                // Every other value becomes a daily rule with that many days between occurrences,
                // so 3 gives FREQ=DAILY;INTERVAL=3; 1 and smaller values give a plain FREQ=DAILY
                // with no interval.
                recur = new Recur();
                recur.setFrequency(Recur.DAILY);
                if (repeat > 1)
                {
                    recur.setInterval(repeat);
                }
        }

        // UNTIL is carried over only when a new rule is written; clearing the repeat drops it
        // along with the rule.
        if (endDate != null && recur != null)
        {
            recur.setUntil(endDate);
        }

        // This overload removes every RRULE before adding the new one, so at most one rule
        // remains; null leaves none.
        setICalEventProperty(Property.RRULE, recur != null ? new RRule(recur) : null, true);
    }

    @Override
    public java.util.Calendar getEndRepeatTime()
    {
        java.util.Calendar lastRepeat = null;
        RRule rrule = (RRule) getICalEventProperty(Property.RRULE);
        if (rrule != null)
        {
            Recur recur = rrule.getRecur();
            if (recur != null)
            {
                // Null is returned when there is no RRULE or the rule has no UNTIL; otherwise the
                // UNTIL instant is returned in the default time zone.
                Date endDate = recur.getUntil();
                if (endDate != null)
                {
                    lastRepeat = java.util.Calendar.getInstance();
                    lastRepeat.setTimeInMillis(endDate.getTime());
                }
            }
        }

        return lastRepeat;
    }

    @Override
    public void setEndRepeatTime(java.util.Calendar lastRepeat)
    {
        // The end can only be set on an event that already repeats, so callers must call setRepeat
        // before this method.
        RRule rrule = (RRule) getICalEventProperty(Property.RRULE);
        if (rrule == null)
        {
            TokKnoxLog.e(TAG, "Cannot set end repeat time when the event is not repeating!");
        }
        else
        {
            Recur recur = rrule.getRecur();
            if (recur == null)
            {
                TokKnoxLog.e(TAG, "Cannot set end repeat time when the event is not repeating!");
            }
            else
            {
                if (lastRepeat != null)
                {
                    // The UNTIL value is set as a UTC DateTime so it is written with the Z suffix.
                    // The Recur is edited in place inside the existing RRULE, so no property has
                    // to be replaced.
                    DateTime r = new DateTime(lastRepeat.getTimeInMillis());
                    r.setUtc(true);
                    recur.setUntil(r);
                }
                else
                {
                    // A null argument removes UNTIL and makes the recurrence open-ended.
                    recur.setUntil(null);
                }
            }
        }
    }

    @Override
    public List<ChildInfo> getChildren()
    {
        return childEvents;
    }

    @Override
    public void setChildren(List<ChildInfo> children)
    {
        //TODO: Implement
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isCancelled()
    {
        boolean isCancelled = false;
        Status s = (Status) getICalEventProperty(Property.STATUS);
        if (s != null)
        {
            // True only when the first STATUS has the value CANCELLED; TENTATIVE, CONFIRMED or no
            // STATUS all give false.
            isCancelled = Status.VEVENT_CANCELLED.getValue().equals(s.getValue());
        }
        return isCancelled;
    }

    @Override
    public String getCancellationReason()
    {
        String reason = null;
        Status s = (Status) getICalEventProperty(Property.STATUS);
        if (s != null)
        {
            // The reason is stored as a custom X-PGN-NOTE parameter on the STATUS property itself.
            Parameter reasonParam = s.getParameter(KEY_NOTE);
            if (reasonParam != null)
            {
                reason = reasonParam.getValue();
            }
        }
        return reason;
    }

    @Override
    public void setCancelled(boolean cancelled, String reason)
    {
        if (cancelled)
        {
            Status s = (Status) getICalEventProperty(Property.STATUS);
            if (s != null)
            {
                // An existing STATUS is changed in place, and its old reason parameter is always
                // removed so that a null reason clears it.
                s.setValue(Status.VEVENT_CANCELLED.getValue());

                Parameter reasonParam = s.getParameter(KEY_NOTE);
                if (reasonParam != null)
                {
                    s.getParameters().remove(reasonParam);
                }
                if (reason != null)
                {
                    reasonParam = new XParameter(KEY_NOTE, reason);
                    s.getParameters().add(reasonParam);
                }
            }
            else
            {
                s = new Status(Status.VEVENT_CANCELLED.getValue());

                if (reason != null)
                {
                    s.getParameters()
                            .add(new XParameter(KEY_NOTE, reason));
                }

                // This overload removes every STATUS before adding the new one.
                setICalEventProperty(Property.STATUS, s, true);
            }
        }
        else
        {
            // Un-cancelling removes every STATUS property instead of writing a different status
            // value.
            setICalEventProperty(Property.STATUS, (Property) null, true);
        }
    }

    @Override
    public java.util.Calendar getRescheduledDate()
    {
        java.util.Calendar rescheduled = null;

        // X-PGN-RESCHEDULEDDATE holds only a yyyyMMdd date; the time of day is taken from DTSTART.
        XProperty p = (XProperty) getICalEventProperty(KEY_RESCHEDULED_DATE);
        if (p != null)
        {
            String resched = p.getValue();
            if (resched != null)
            {
                DtStart start = (DtStart) getICalEventProperty(Property.DTSTART);
                if (start == null)
                {
                    TokKnoxLog.e(TAG, "DTSTART property missing from iCal definition!");
                }
                else
                {
                    try
                    {
                        // substring(8) skips the eight-character date at the start of the DTSTART
                        // value, so a value shaped yyyyMMddTHHmmssZ contributes THHmmssZ.
                        // Appending that to the rescheduled date gives a full UTC date-time; a
                        // parse failure returns null without logging.
                        rescheduled = DateUtils.fromICalStringUTC(
                                resched.concat(start.getValue().substring(8)));
                    }
                    catch (ParseException ignored)
                    {
                    }
                }
            }
        }

        return rescheduled;
    }

    @Override
    public void setRescheduledDate(java.util.Calendar rescheduledDate)
    {
        if (rescheduledDate != null)
        {
            // The date is computed in UTC, so a local time late in the evening in a zone east of
            // UTC can land on the previous UTC day, and one in a zone west of UTC on the next day.
            java.util.Calendar utcRescheduledDate =
                    java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcRescheduledDate.setTimeInMillis(rescheduledDate.getTimeInMillis());

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String reschedDateStr = df.format(utcRescheduledDate.getTime());

            XProperty property = (XProperty) getICalEventProperty(KEY_RESCHEDULED_DATE);
            if (property != null)
            {
                property.setValue(reschedDateStr);
            }
            else
            {
                property = new XProperty(KEY_RESCHEDULED_DATE, reschedDateStr);
                // A new property is marked VALUE=DATE; an existing one only has its value changed,
                // and its parameters are left as they are.
                property.getParameters().add(Value.DATE);
                setICalEventProperty(KEY_RESCHEDULED_DATE, property, true);
            }

            // Alongside the date, the X-PGN-RESCHEDULED flag is set to TRUE and marked
            // VALUE=BOOLEAN when it is first created.
            property = (XProperty) getICalEventProperty(KEY_RESCHEDULED);
            if (property != null)
            {
                property.setValue("TRUE");
            }
            else
            {
                property = new XProperty(KEY_RESCHEDULED, "TRUE");
                property.getParameters().add(Value.BOOLEAN);
                setICalEventProperty(KEY_RESCHEDULED, property, true);
            }
        }
        else
        {
            // Passing null removes both the flag and the date.
            setICalEventProperty(KEY_RESCHEDULED, (Property) null, true);
            setICalEventProperty(KEY_RESCHEDULED_DATE, (Property) null, true);
        }
    }

    @Override
    @NonNull
    public Set<String> getRsvpRequested()
    {
        Set<String> roles = null;

        if (tryParseICal())
        {
            Component iCalEvent = iCal.getComponent(Component.VEVENT);
            if (iCalEvent != null)
            {
                // Each X-PGN-ATTENDEE property holds one requested role, usually written with a
                // "role:" prefix by setRsvpRequested.
                Collection roleList = iCalEvent.getProperties(KEY_ATTENDEE);
                for (Object roleObj : roleList)
                {
                    if (roleObj instanceof Property)
                    {
                        if (roles == null)
                        {
                            roles = new StringSet();
                        }

                        final String PREFIX = "role:";
                        String value = ((Property) roleObj).getValue();
                        // The prefix is matched without regard to case, so "ROLE:staff" and
                        // "role:staff" both give "staff"; values without the prefix are added
                        // unchanged.
                        if (StringUtils.startsWithIgnoreCase(value, PREFIX))
                        {
                            roles.add(value.substring(PREFIX.length()));
                        }
                        else
                        {
                            roles.add(value);
                        }
                    }
                }
            }
        }

        if (roles == null)
        {
            // With no calendar or no matching property, an immutable empty set is returned, which
            // keeps the @NonNull contract.
            roles = Collections.emptySet();
        }

        return roles;
    }

    @Override
    public void setRsvpRequested(@Nullable Set<String> roles)
    {
        // All existing role properties are removed first, so the new set replaces the old roles
        // instead of merging with them.
        setICalEventProperty(KEY_ATTENDEE, (Property) null, true);
        if (roles != null)
        {
            for (String r : roles)
            {
                // addExtra with a Property appends, so each role gets its own X-PGN-ATTENDEE line
                // prefixed with "role:".
                addExtra(KEY_ATTENDEE, new XProperty(KEY_ATTENDEE, "role:" + r));
            }
        }
    }

    @Override
    public boolean isRsvpResponseVisible()
    {
        boolean visible = false;

        XProperty p = (XProperty) getICalEventProperty(KEY_PUBLISH_RSVP);
        if (p != null)
        {
            String v = p.getValue();
            // Only the value TRUE, in any case, counts as visible; a missing property or any other
            // value gives false.
            visible = "TRUE".equalsIgnoreCase(v);
        }

        return visible;
    }

    @Override
    public void setRsvpResponseVisible(boolean responseVisible)
    {
        if (responseVisible)
        {
            XProperty p = (XProperty) getICalEventProperty(KEY_PUBLISH_RSVP);
            if (p != null)
            {
                p.setValue("TRUE");
            }
            else
            {
                p = new XProperty(KEY_PUBLISH_RSVP, "TRUE");
                p.getParameters().add(Value.BOOLEAN);
                setICalEventProperty(KEY_PUBLISH_RSVP, p, true);
            }
        }
        else
        {
            // Hiding responses removes the property instead of writing FALSE;
            // isRsvpResponseVisible treats both the same way.
            setICalEventProperty(KEY_PUBLISH_RSVP, (Property) null, true);
        }
    }

    @Override
    public java.util.Calendar getLastModified()
    {
        //TODO: It's a code smell to be passing back a non-null dummy object
        java.util.Calendar lastMod = null;

        // Same parsing and epoch fallback as getStartTime, applied to the updated string.
        if (updated != null)
        {
            try
            {
                lastMod = DateUtils.fromISO8601String(updated);
            }
            catch (ParseException e)
            {
                TokKnoxLog.e(TAG, "Failed to parse last modified time of %s", updated);
            }
        }

        //TODO: It's a code smell to be passing back a non-null dummy object
        if (lastMod == null)
        {
            lastMod = java.util.Calendar.getInstance();
            lastMod.setTimeInMillis(0);
        }

        return lastMod;
    }

    public int getColor()
    {
        int color = 0;
        // The color is stored as a decimal integer string; a blank or unparsable value yields 0.
        String colorExtra = (String) getExtra(KEY_COLOR);
        if (StringUtils.isNotBlank(colorExtra))
        {
            try
            {
                color = Integer.parseInt(colorExtra);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return color;
    }

    public void setColor(int color)
    {
        //Guarantee param is stripped to 24 bits
        color &= 0xffffff;
        setICalEventProperty(KEY_COLOR, Integer.toString(color), true);
    }

    /**
     * Maps a VALARM ACTION value onto an Alert: DISPLAY enables app notifications, EMAIL enables
     * email notifications, and the custom "X:PGN-X-SMS" value enables SMS. It only ever switches
     * flags on, and it returns false, changing nothing, for any other action.
     */
    protected boolean recognizeVAlarmAction(Alert alert, String action)
    {
        boolean recognized = true;
        if (Action.DISPLAY.getValue().equals(action))
        {
            alert.setAppNotificationEnabled(true);
        }
        else if (Action.EMAIL.getValue().equals(action))
        {
            alert.setEmailNotificationEnabled(true);
        }
        else if ("X:PGN-X-SMS".equals(action))
        {
            alert.setSmsNotificationEnabled(true);
        }
        else
        {
            recognized = false;
        }
        return recognized;
    }

    /**
     * Builds one VALARM from a reminder and appends it to the calendar at top level. The alarm
     * gets a TRIGGER with VALUE=DURATION that points before the start, ACTION DISPLAY, and a
     * DESCRIPTION taken from the event's summary.
     */
    protected void addAlarmToCalendar(net.fortuna.ical4j.model.Calendar iCalendar, Reminder alert,
                                      PeriodFormatter alertTimeFormatter)
    {
        PropertyFactory propFactory = PropertyFactoryImpl.getInstance();
        ParameterFactory paramFactory = ParameterFactoryImpl.getInstance();

        Property trigger;
        Period reminderTime;
        try
        {
            trigger = propFactory.createProperty(Property.TRIGGER);
            trigger.getParameters()
                    .add(paramFactory.createParameter(Parameter.VALUE, "DURATION"));

            reminderTime = alert.getTime();
            // Weeks are folded into days and the months and years of the Period are not read. A
            // period of 1 week, 2 days and 3 hours becomes Dur(9, 3, 0, 0).
            Dur duration = new Dur(reminderTime.getWeeks() * 7 + reminderTime.getDays(),
                    reminderTime.getHours(), reminderTime.getMinutes(), reminderTime.getSeconds());
            // A non-zero duration is negated so the alarm fires before the start, for example
            // -P9DT3H. A zero period stays positive and fires at the start.
            if (!reminderTime.equals(Period.ZERO))
            {
                duration = duration.negate();
            }
            trigger.setValue(duration.toString());
        }
        catch (URISyntaxException | IOException | ParseException e)
        {
            TokKnoxLog.e(TAG, "Failed to add TRIGGER property to VALARM, exception: %s", e);
            // Without a valid trigger, no alarm is added at all.
            return;
        }

        VAlarm valarm = new VAlarm();
        valarm.getProperties().add(trigger);

        // If creating ACTION or DESCRIPTION fails, the alarm is still added below with whatever
        // properties were attached before the failure.
        try
        {
            Property action = propFactory.createProperty(Property.ACTION);
            action.setValue("DISPLAY");
            valarm.getProperties().add(action);

            reminderTime = alert.getTime();
            String description;
            // A zero period produces "<summary> starts now!"; otherwise the text is "<summary> in
            // " followed by the formatter's rendering of the period. A blank summary is replaced
            // by "Event".
            if (!Period.ZERO.equals(reminderTime))
            {
                description = String.format("%s in %s.",
                        StringUtils.isNotBlank(summary) ? summary : "Event",
                        alertTimeFormatter.print(alert.getTime()));
            }
            else
            {
                description = String.format("%s starts now!",
                        StringUtils.isNotBlank(summary) ? summary : "Event");
            }
            valarm.getProperties().add(new Description(description));
        }
        catch (IOException | URISyntaxException | ParseException e)
        {
            TokKnoxLog.e(TAG, "Failed to add ACTION property to VALARM, exception: %s", e);
        }

        // Top level is where getReminders and setReminders look for alarms.
        iCalendar.getComponents().add(valarm);
    }

    /**
     * Parses iCalMsg into iCal at most once and clears the text on success. On failure the text is
     * kept and false is returned. Unlike the setters, it never creates an empty calendar, so reads
     * on an event without a definition have no side effects.
     */
    private boolean tryParseICal()
    {
        if (iCal == null && iCalMsg != null)
        {
            CalendarBuilder builder = new CalendarBuilder();
            StringReader sreader = new StringReader(iCalMsg);
            try
            {
                iCal = builder.build(sreader);
                iCalMsg = null;
            }
            catch (IOException | ParserException e)
            {
                //TODO: Handle error
                e.printStackTrace();
            }
            finally
            {
                sreader.close();
            }
        }
        return iCal != null;
    }

    /**
     * Returns the first property with this name from the first VEVENT, or null. Callers cast the
     * result to the type they expect, such as RRule, Status, XProperty or DtStart.
     */
    private Property getICalEventProperty(String name)
    {
        Property prop = null;

        if (tryParseICal())
        {
            Component iCalEvent = iCal.getComponent(Component.VEVENT);
            if (iCalEvent != null)
            {
                prop = iCalEvent.getProperty(name);
            }
        }

        return prop;
    }

    /**
     * Unlike the other overloads, this one adds a VEVENT if the calendar lacks one. With
     * replaceExisting it removes every property named name, not newProp's own name, and then adds
     * newProp, so a null newProp means a pure removal. Without replaceExisting it appends, and a
     * null newProp logs an error and returns false. The result is true whenever a calendar was
     * available and the request was valid.
     */
    private boolean setICalEventProperty(String name, Property newProp, boolean replaceExisting)
    {
        boolean success = false;

        // Try to parse the iCal message
        if (iCal == null)
        {
            if (iCalMsg != null)
            {
                StringReader sreader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try
                {
                    iCal = builder.build(sreader);
                    iCalMsg = null; //iCal will get updated during write
                }
                catch (IOException | ParserException e)
                {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally
                {
                    sreader.close();
                }
            }
            // No previous iCal message, generate a new iCal event
            else
            {
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                iCal.getComponents().add(new VEvent());
            }
        }

        if (iCal == null)
        {
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store alerts!");
        }
        else
        {
            VEvent iCalEvent = (VEvent) iCal.getComponent(Component.VEVENT);
            if (iCalEvent == null)
            {
                iCalEvent = new VEvent();
                iCal.getComponents().add(iCalEvent);
            }

            if (replaceExisting)
            {
                PropertyList allProps = iCalEvent.getProperties();
                PropertyList existingProps = iCalEvent.getProperties(name);
                if (existingProps != null)
                {
                    // The filtered list is separate from allProps, so its size is taken once and
                    // removal does not shift its indexes.
                    for (int i = 0, numExistingProps = existingProps.size(); i < numExistingProps; ++i)
                    {
                        allProps.remove(existingProps.get(i));
                    }
                }

                if (newProp != null)
                {
                    allProps.add(newProp);
                }
            }
            else if (newProp != null)
            {
                iCalEvent.getProperties().add(newProp);
            }
            else
            {
                TokKnoxLog.e(TAG, "Must supply the property to be added if not overwriting");
                return false;
            }
            success = true;
        }

        return success;
    }
}
