/*
 * Wraps an ical4j calendar so that one VEVENT inside it acts as an app calendar event. Each
 * accessor finds the first VEVENT through getVEvent. It then reads or writes a standard property
 * (UID, SUMMARY, CATEGORIES, LOCATION, DTSTART, DTEND, RRULE, DESCRIPTION, ATTENDEE) or a custom
 * X-PGN-* property, adding the property on the first write and updating it in place afterwards.
 * Reminders work differently: they are VALARM components held at the calendar level beside the
 * event, and setReminders rebuilds them as a whole. getICalMessage serialises the entire calendar,
 * so whatever the setters leave in the model is what gets sent.
 */
package com.valrenex.firsttouch.calendar.ical4j;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.calendar.model.Attendee;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.utils.Sanitizer;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TimeUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactory;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactory;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

/**
 * Event implementation providing the Event structure on top of iCalendar (ical4j Calendar).
 */
public class ICal4jEvent extends Calendar implements Event {

    /**
     * Creates a new iCalendar holding a single VEvent with the given details.
     */
    public ICal4jEvent(@NonNull final String productId, @NonNull final String calendarId, @NonNull final String title,
                       @NonNull final String category, @NonNull final DateTime start, @NonNull final DateTime end) {
        // setup calendar
        getProperties().add(new ProdId(productId));
        // PRODID and VERSION are the calendar-level properties iCalendar text carries; the other
        // constructor is handed only components, so events built there get neither.
        getProperties().add(Version.VERSION_2_0);

        // event details
        net.fortuna.ical4j.model.DateTime dateStart = new net.fortuna.ical4j.model.DateTime(start.getMillis());
        // The Joda instant is carried over as epoch milliseconds and flagged UTC, so DTSTART and
        // DTEND are written in UTC rather than a local zone; setStart and setEnd apply the same
        // conversion.
        dateStart.setUtc(true);
        net.fortuna.ical4j.model.DateTime dateEnd = new net.fortuna.ical4j.model.DateTime(end.getMillis());
        dateEnd.setUtc(true);
        // The VEvent must be in the component list before the two setters below run, because both
        // reach it through getVEvent.
        getComponents().add(new VEvent(dateStart, dateEnd, title));

        // required fields
        setCalendarId(calendarId);
        setCategory(category);
    }

    /**
     * ctor
     *
     * @param value components to wrap
     */
    public ICal4jEvent(@NonNull final ComponentList value) {
        // Only the given components are kept, and every accessor dereferences getVEvent's result
        // without a check, so the list must hold at least one VEVENT.
        super(value);
    }

    /**
     * @return iCalendar VEvent component (first)
     */
    protected VEvent getVEvent() {
        // Takes the first VEVENT among the calendar's components; any further VEVENTs are ignored
        // by every accessor in this class.
        return (VEvent) getComponent(VEvent.VEVENT);
    }

    @Nullable
    @Override
    public String getId() {
        // A missing UID and a blank one both give null; otherwise the value is passed through
        // Sanitizer.removeIdSuffix before being returned.
        String uid = null;

        Uid property = getVEvent().getUid();
        if (null != property) {
            String value = property.getValue();
            if (!StringUtils.isBlank(value)) {
                uid = Sanitizer.removeIdSuffix(value);
            }
        }

        return uid;
    }

    @Nullable
    @Override
    public String getCalendarId() {
        String calendarId = null;

        // The calendar id lives in the custom X-PGN-CALID property; it goes through
        // Sanitizer.removeIdSuffix when written and again when read, and a blank stored value
        // reads as null.
        Property property = getVEvent().getProperty("X-PGN-CALID");
        if (null != property) {
            String value = property.getValue();
            if (!StringUtils.isBlank(value)) {
                calendarId = Sanitizer.removeIdSuffix(value);
            }
        }

        return calendarId;
    }

    @Override
    public void setCalendarId(@NonNull final String value) {
        String calendarId = Sanitizer.removeIdSuffix(value);

        Property property = getVEvent().getProperty("X-PGN-CALID");
        if (null == property) {
            getVEvent().getProperties().add(new XProperty("X-PGN-CALID", calendarId));
        } else {
            try {
                // This override declares no checked exceptions, so a failure from setValue is
                // rethrown unchecked.
                property.setValue(calendarId);
            } catch (Exception e) {
                throw new UnsupportedOperationException(e);
            }
        }
    }

    @Nullable
    @Override
    public String getTitle() {
        String title = null;

        // Title maps to SUMMARY; unlike the id, a blank summary is returned as is rather than
        // turned into null.
        Summary property = getVEvent().getSummary();
        if (null != property) {
            title = property.getValue();
        }

        return title;
    }

    @Override
    public void setTitle(@NonNull final String value) {
        Summary property = getVEvent().getSummary();
        if (null == property) {
            property = new Summary(value);
            getVEvent().getProperties().add(property);
        } else {
            property.setValue(value);
        }
    }

    @Nullable
    @Override
    public String getCategory() {
        String category = null;

        // CATEGORIES is read and written as one whole text value, without splitting it into
        // separate categories.
        Categories property = (Categories) getVEvent().getProperty(Property.CATEGORIES);
        if (null != property) {
            category = property.getValue();
        }

        return category;
    }

    @Override
    public void setCategory(@NonNull final String value) {
        Categories property = (Categories) getVEvent().getProperty(Property.CATEGORIES);
        if (null == property) {
            getVEvent().getProperties().add(new Categories(value));
        } else {
            property.setValue(value);
        }
    }

    @Nullable
    @Override
    public String getLocation() {
        String location = null;

        Location property = getVEvent().getLocation();
        if (null != property) {
            location = property.getValue();
        }

        return location;
    }

    @Override
    public void setLocation(@Nullable final String value) {
        // Location follows the same create-or-update pattern as title and notes: the first write
        // adds the property, later writes replace its value.
        Location property = getVEvent().getLocation();
        if (null == property) {
            getVEvent().getProperties().add(new Location(value));
        } else {
            property.setValue(value);
        }
    }

    @Nullable
    @Override
    public String getSubLocation() {
        // Try to find existing property
        Property property = getVEvent().getProperty("X-PGN-SUBLOCATION");
        // The custom sub-location value is returned raw, blank values included.
        return (null != property) ? property.getValue() : null;
    }

    @Override
    public void setSubLocation(@Nullable String subLocation) {
        // Try to load existing property
        Property property = getVEvent().getProperty("X-PGN-SUBLOCATION");

        // If not exists, create one
        if (null == property) {
            // For a custom X- name the factory builds an empty property; it is added to the event
            // first and receives its value in the try block below.
            property = PropertyFactoryImpl.getInstance().createProperty("X-PGN-SUBLOCATION");
            getVEvent().getProperties().add(property);
        }

        try {
            // Set the sublocation value
            property.setValue(subLocation);
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    @Nullable
    @Override
    public DateTime getStart() {
        DateTime dateTime = null;

        // A missing DTSTART, or one without a date, gives null; otherwise the epoch milliseconds
        // become a Joda DateTime in Joda's default zone, so the instant is kept but not the UTC
        // zone it was stored in.
        DtStart property = getVEvent().getStartDate();
        if (null != property) {
            Date date = property.getDate();
            if (null != date) {
                dateTime = new DateTime(date.getTime());
            }
        }

        return dateTime;
    }

    @Override
    public void setStart(@NonNull final DateTime value) {
        // Same conversion as the constructor; setEnd below mirrors this for DTEND.
        net.fortuna.ical4j.model.DateTime date = new net.fortuna.ical4j.model.DateTime(value.getMillis());
        date.setUtc(true);
        DtStart property = getVEvent().getStartDate();
        if (null == property) {
            getVEvent().getProperties().add(new DtStart(date));
        } else {
            property.setDate(date);
        }
    }

    @Nullable
    @Override
    public DateTime getEnd() {
        DateTime dateTime = null;

        DtEnd property = getVEvent().getEndDate();
        if (null != property) {
            Date date = property.getDate();
            if (null != date) {
                dateTime = new DateTime(date.getTime());
            }
        }

        return dateTime;
    }

    @Override
    public void setEnd(@NonNull final DateTime value) {
        net.fortuna.ical4j.model.DateTime date = new net.fortuna.ical4j.model.DateTime(value.getMillis());
        date.setUtc(true);
        DtEnd property = getVEvent().getEndDate();
        if (null == property) {
            getVEvent().getProperties().add(new DtEnd(date));
        } else {
            property.setDate(date);
        }
    }

    @Nullable
    @Override
    public String getRecurrenceRule() {
        // Try to find existing property
        Property property = getVEvent().getProperty(Property.RRULE);
        // The rule comes back as its text form, for example FREQ=WEEKLY;BYDAY=MO.
        return (null != property) ? property.getValue() : null;
    }

    @Override
    public void setRecurrenceRule(@Nullable String value) {
        // Try to load existing property
        Property property = getVEvent().getProperty(Property.RRULE);

        // If exists, remove
        if (null != property) {
            // The old rule is removed before anything else, so null or a blank string clears the
            // recurrence, and a value that fails to parse leaves the event with no rule while
            // IllegalArgumentException is thrown.
            getVEvent().getProperties().remove(property);
        }

        // If new rrule passed in, add it
        if (StringUtils.isNotBlank(value)) {
            RRule rrule;
            try {
                // Convert string to rrule
                rrule = new RRule(value);
            } catch (Exception e) {
                throw new IllegalArgumentException("RRule parse error");
            }
            // Set new property
            getVEvent().getProperties().add(rrule);
        }
    }

    @NonNull
    @Override
    public List<Reminder> getReminders() {
        // The empty default is Collections.emptyList, which cannot be modified, so callers must
        // copy it before adding.
        List<Reminder> reminders = Collections.emptyList();

        // Alarms are read from the calendar's own component list, not from inside the VEvent,
        // which is where setReminders puts them.
        ComponentList alarms = getComponents(VAlarm.VALARM);
        if (null != alarms && !alarms.isEmpty()) {
            final int size = alarms.size();
            reminders = new ArrayList<Reminder>(size);
            for (int i = 0; i < size; i++) {
                VAlarm alarm = (VAlarm) alarms.get(i);

                // An alarm with no TRIGGER, or with an absolute-date trigger that has no duration,
                // is skipped, so the result can be shorter than the alarm count.
                Trigger trigger = alarm.getTrigger();
                if (null != trigger) {
                    Dur dur = trigger.getDuration();
                    if (null != dur) {
                        // Only the size of the offset is taken, because Dur keeps its sign apart
                        // from its fields: a trigger of -PT15M comes back as a Period of 15
                        // minutes, undoing the negation createVAlarm applies on write. Years,
                        // months and milliseconds are always zero.
                        reminders.add(new Reminder(new Period(0, 0, dur.getWeeks(), dur.getDays(), dur.getHours(), dur.getMinutes(), dur.getSeconds(), 0)));
                    }
                }
            }
        }

        return reminders;
    }

    @Override
    public void setReminders(@NonNull final List<Reminder> value) {
        // Remove existing alarms
        ComponentList alarms = getComponents(VAlarm.VALARM);
        // getComponents(VALARM) returns a separate list, so removing entries from the calendar's
        // components while looping over it does not disturb the loop.
        if (null != alarms && !alarms.isEmpty()) {
            final int size = alarms.size();
            for (int i = 0; i < size; i++) {
                getComponents().remove((VAlarm) alarms.get(i));
            }
        }

        // Build new alarms for each reminder
        PropertyFactory propertyFactory = PropertyFactoryImpl.getInstance();
        // Both factories and the period formatter are fetched once and shared by every alarm the
        // loop builds.
        ParameterFactory parameterFactory = ParameterFactoryImpl.getInstance();
        PeriodFormatter periodFormatter = TimeUtils.getPeriodFormatter(null);
        for (Reminder reminder : value) {
            VAlarm alarm = createVAlarm(propertyFactory, parameterFactory, periodFormatter, reminder);
            // Each alarm goes beside the VEvent, where getReminders looks; an empty list leaves
            // the calendar with no alarms at all.
            getComponents().add(alarm);
        }
    }

    /**
     * Builds one VALARM with a relative TRIGGER, a DISPLAY action and a readable DESCRIPTION,
     * rethrowing any failure unchecked. The description reads the current title, so setTitle must
     * run before setReminders for the text to match, and a later title change does not update
     * existing alarms.
     */
    private VAlarm createVAlarm(PropertyFactory propertyFactory, ParameterFactory parameterFactory, PeriodFormatter periodFormatter, Reminder reminder) {
        VAlarm alarm = new VAlarm();

        // Set trigger
        {
            Property property = null;
            try {
                property = propertyFactory.createProperty(Property.TRIGGER);
                // VALUE=DURATION marks the trigger as an offset from the event start rather than
                // an absolute date-time.
                property.getParameters().add(parameterFactory.createParameter(Parameter.VALUE, "DURATION"));
                Period times = reminder.getTime();
                // This Dur constructor takes no weeks, so weeks are folded into days: 1 week, 2
                // days and 3 hours become 9 days and 3 hours. The Period's months and years are
                // not used.
                Dur dur = new Dur(times.getWeeks() * 7 + times.getDays(), times.getHours(), times.getMinutes(), times.getSeconds());
                // A non-zero offset is negated so the alarm fires before the start, as 15 minutes
                // becomes -PT15M; a zero period stays unsigned and fires at the start.
                if (!times.equals(Period.ZERO))
                    dur = dur.negate();
                property.setValue(dur.toString());
                alarm.getProperties().add(property);
            } catch (Exception exception) {
                throw new UnsupportedOperationException(exception);
            }
        }

        // Set display action
        {
            Property property = null;
            try {
                // DISPLAY asks for a visual alert, which shows the description built below.
                property = propertyFactory.createProperty(Property.ACTION);
                property.setValue("DISPLAY");
                alarm.getProperties().add(property);
            } catch (Exception exception) {
                throw new UnsupportedOperationException(exception);
            }
        }

        // Set alarm description
        {
            try {
                String title = getTitle();
                if (StringUtils.isBlank(title)) {
                    // A missing or blank title falls back to "Event" so the message never starts
                    // empty.
                    title = "Event";
                }
                String message;
                Period times = reminder.getTime();
                // With title Practice and a 30-minute period, the message is "Practice in ", then
                // the formatter's text for 30 minutes and a full stop; a zero period gives
                // "Practice starts now!".
                if (!Period.ZERO.equals(times)) {
                    message = String.format("%s in %s.", title, periodFormatter.print(reminder.getTime()));
                } else {
                    message = String.format("%s starts now!", title);
                }
                alarm.getProperties().add(new Description(message));
            } catch (Exception exception) {
                throw new UnsupportedOperationException(exception);
            }
        }

        return alarm;
    }

    //region RSVP

    @NonNull
    @Override
    public Set<String> getRsvpRoles() {
        // Roles come from the custom X-PGN-ATTENDEE properties; when there are none, the immutable
        // empty set is returned.
        Set<String> roles = Collections.emptySet();

        PropertyList properties = getVEvent().getProperties("X-PGN-ATTENDEE");
        if (null != properties && !properties.isEmpty()) {
            roles = new StringSet();
            final int size = properties.size();
            for (int i = 0; i < size; i++) {
                String value = ((Property) properties.get(i)).getValue();
                // The "role:" prefix is matched ignoring case and stripped, so role:coach and
                // ROLE:coach both give coach; values without the prefix are kept whole.
                if (StringUtils.startsWithIgnoreCase(value, "role:")) {
                    roles.add(value.substring("role:".length()));
                } else {
                    roles.add(value);
                }
            }
        }

        return roles;
    }

    @Override
    public void setRsvpRoles(@NonNull final Set<String> value) {
        // Remove existing roles
        PropertyList properties = getVEvent().getProperties("X-PGN-ATTENDEE");
        if (null != properties && !properties.isEmpty()) {
            final int size = properties.size();
            for (int i = 0; i < size; i++) {
                // Each collected property is removed from the VEvent's own list, so all old roles
                // are gone before the new ones are added.
                getVEvent().getProperties().remove((Property) properties.get(i));
            }
        }

        // Add new roles
        for (String role : value) {
            // Each role is written with the "role:" prefix that getRsvpRoles strips; an empty set
            // leaves no X-PGN-ATTENDEE properties.
            getVEvent().getProperties().add(new XProperty("X-PGN-ATTENDEE", "role:" + role));
        }
    }

    @Override
    public boolean isRsvpPublic() {
        Property property = getVEvent().getProperty("X-PGN-ATTENDEERESPONSEVISIBLE");
        // Only a present property whose value is TRUE, ignoring case, counts as public; a missing
        // property means not public.
        return (null != property && StringUtils.equalsIgnoreCase("TRUE", property.getValue()));
    }

    @Override
    public void setRsvpPublic(final boolean value) {
        // Remove the existing or previous property
        Property property = getVEvent().getProperty("X-PGN-ATTENDEERESPONSEVISIBLE");
        // getProperty returns only the first match, so each call removes one existing
        // X-PGN-ATTENDEERESPONSEVISIBLE property.
        if (null != property) {
            getVEvent().getProperties().remove(property);
        }

        // If we want the response visible, add the new one
        // Note, not adding it is the same as FALSE
        if (value) {
            // Responses to invites are public
            property = new XProperty("X-PGN-ATTENDEERESPONSEVISIBLE", "TRUE");
            // VALUE=BOOLEAN types the custom property, so readers can parse TRUE as a boolean.
            property.getParameters().add(Value.BOOLEAN);
            getVEvent().getProperties().add(property);
        }
    }

    //endregion

    //region Attendee

    @NonNull
    @Override
    public List<Attendee> getAttendees() {
        // Attendees come from the standard ATTENDEE properties; the empty default is immutable.
        List<Attendee> attendees = Collections.emptyList();

        PropertyList properties = getVEvent().getProperties(Property.ATTENDEE);
        if (null != properties && !properties.isEmpty()) {
            final int size = properties.size();
            attendees = new ArrayList<Attendee>(size);
            for (int i = 0; i < size; i++) {
                net.fortuna.ical4j.model.property.Attendee item = (net.fortuna.ical4j.model.property.Attendee) properties.get(i);

                URI attendeeUri = item.getCalAddress();
                // Only mailto addresses with a non-blank address part become attendees; a missing
                // URI or any other scheme is skipped without error.
                if (null != attendeeUri && null != attendeeUri.getScheme() && StringUtils.equalsIgnoreCase("mailto", attendeeUri.getScheme()) && !StringUtils.isBlank(attendeeUri.getSchemeSpecificPart())) {
                    // The part after "mailto:" goes through Sanitizer.removeIdSuffix to form the
                    // attendee id.
                    String id = Sanitizer.removeIdSuffix(attendeeUri.getSchemeSpecificPart());
                    Attendee.Attendance attendance = Attendee.Attendance.UNKNOWN;
                    PartStat status = (PartStat) item.getParameter(Parameter.PARTSTAT);
                    if (null != status) {
                        String value = status.getValue();
                        // ACCEPTED maps to ATTENDING and DECLINED to NOT_ATTENDING; any other
                        // PARTSTAT, such as TENTATIVE, or none at all, leaves UNKNOWN.
                        if (StringUtils.equalsIgnoreCase(PartStat.ACCEPTED.getValue(), value)) {
                            attendance = Attendee.Attendance.ATTENDING;
                        } else if (StringUtils.equalsIgnoreCase(PartStat.DECLINED.getValue(), value)) {
                            attendance = Attendee.Attendance.NOT_ATTENDING;
                        }
                    }
                    // The X-PGN-NOTE parameter packs excuse and notes as X|notes, split at the
                    // first bar only. The excuse is SICK or AWAY when X equals that constant's
                    // toString ignoring case, otherwise OTHERS; with two bars, everything after
                    // the first stays in the notes; with no bar, the whole value is the notes.
                    Attendee.AbsenceExcuse excuse = Attendee.AbsenceExcuse.OTHERS;
                    String notes = null;
                    Parameter note = item.getParameter("X-PGN-NOTE");
                    if (null != note) {
                        String excuseAndNotes = note.getValue();
                        if (null != excuseAndNotes) {
                            String[] excuseAndNotesSplit = excuseAndNotes.split("\\|", 2);
                            if (1 == excuseAndNotesSplit.length) {
                                notes = excuseAndNotesSplit[0];
                            } else {
                                if (StringUtils.equalsIgnoreCase(Attendee.AbsenceExcuse.SICK.toString(),
                                        excuseAndNotesSplit[0])) {
                                    excuse = Attendee.AbsenceExcuse.SICK;
                                } else if (StringUtils.equalsIgnoreCase(Attendee.AbsenceExcuse.AWAY.toString(),
                                        excuseAndNotesSplit[0])) {
                                    excuse = Attendee.AbsenceExcuse.AWAY;
                                }
                                notes = excuseAndNotesSplit[1];
                            }
                        }
                    }
                    attendees.add(new Attendee(id, attendance, excuse, notes));
                }
            }
        }

        return attendees;
    }

    //endregion

    @Override
    public int getColor() {
        // The colour is stored as its RGB part in decimal, and reading ORs in a full alpha byte,
        // so 16711680 becomes 0xFFFF0000. A missing, blank or unparseable value gives 0, and a
        // parse error is printed rather than thrown.
        int color = 0;

        Property property = getVEvent().getProperty("X-PGN-COLOR");
        if (null != property) {
            String value = property.getValue();
            if (!StringUtils.isBlank(value)) {
                try {
                    color = (0xff000000 | Integer.parseInt(value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return color;
    }

    @Override
    public void setColor(final int value) {
        // special case, remove and return
        if (0 == value) {
            // Try to load existing property
            Property property = getVEvent().getProperty("X-PGN-COLOR");

            // If exists, remove
            if (null != property) {
                // 0 means no colour: the property is removed, and getColor then returns 0 again.
                getVEvent().getProperties().remove(property);
            }
        } else {
            // Store the RGB part (without alpha) as a decimal string
            String color = Integer.toString(0x00ffffff & value);

            // Try to load existing property
            Property property = getVEvent().getProperty("X-PGN-COLOR");

            // If not exists, add new one
            if (null == property) {
                // Alpha is dropped on write, so opaque black 0xFF000000 is stored as 0 and reads
                // back as 0xFF000000, which keeps it distinct from the no-colour value.
                property = PropertyFactoryImpl.getInstance().createProperty("X-PGN-COLOR");
                getVEvent().getProperties().add(property);
            }

            try {
                property.setValue(color);
            } catch (Exception e) {
                throw new UnsupportedOperationException(e);
            }
        }
    }

    @Nullable
    @Override
    public String getNotes() {
        String notes = null;

        // Notes use the VEvent's DESCRIPTION; alarm messages sit on the separate VALARM components
        // and do not affect this.
        Description desc = getVEvent().getDescription();
        if (null != desc) {
            notes = desc.getValue();
        }

        return notes;
    }

    @Override
    public void setNotes(@Nullable String value) {
        Description desc = getVEvent().getDescription();
        if (null == desc) {
            getVEvent().getProperties().add(new Description(value));
        } else {
            desc.setValue(value);
        }
    }

    @NonNull
    @Override
    public String getICalMessage() {
        // Calendar.toString renders the full iCalendar text, including the VEvent and every
        // calendar-level VALARM.
        return toString();
    }
}
