/*
 * Calendar APIs of the stand-in server (see StandInServer): getCalendars, getEvents,
 * getEventsById, addIcalEvent, updateEvent, deleteEvent, updateCalendar. Parameter names and
 * answer fields follow the app's calendar request classes (tokknox and firsttouch
 * calendar/robospice/request) and what they parse answers into (CalendarsList/Calendar, EventImpl,
 * EventsListApiResponse, EventApiResponse, AddEventResponse, MultipleEventResponse,
 * SingleEventResponse).
 *
 * Calendars and events come from the "calendars" and "events" arrays of seed.json. An event is
 * kept as the iCalendar text the app sent, with its UID set to "<id>@pgnapps" and X-PGN-CALID to
 * its calendar; the JSON fields the old event model reads (summary, dtstart, ...) are read from
 * that text on the way out. A repeating event (RRULE) is stored as its series and one event per
 * occurrence (RELATED-TO the series); the occurrences are what getEvents lists.
 */
package com.valrenex.gps.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CalendarApis {

    static final String NO_WRITE_ACCESS = "No write access to the calendar";
    static final String CALENDAR_NOT_FOUND = "Calendar not found";
    static final String EVENT_NOT_FOUND = "Event Lookup  error";
    static final String BAD_ICAL = "The iCalendar text has no event with a start and an end";
    static final String END_BEFORE_START = "The event must end after it starts";

    private static final String ID_SUFFIX = "@pgnapps";
    private static final int MAX_OCCURRENCES = 100;
    private static final DateTimeFormatter ICAL_UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ICAL_LOCAL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A calendar; field names are the seed's keys and those Calendar reads. */
    static final class CalendarData {
        String _id;
        String name;
        String orgId;
        String ownerId;
        String type;
        JsonObject info;
    }

    /** A stored event: its iCalendar text and where it belongs. */
    static final class EventData {
        String id;
        String calendarId;
        String creatorId;
        /** The series of a repeating event's occurrence, or null. */
        String relatedTo;
        /** True for the series record of a repeating event, which getEvents does not list. */
        boolean series;
        String iCalMsg;
        String updated;
    }

    /** A seed event: times relative to the server's today (UTC), so the seed is always current. */
    private static final class SeedEvent {
        String eventId;
        String calendarId;
        String creatorId;
        String summary;
        String location;
        String category;
        /** A flight game's teams (X-PGN-HOMETEAM / X-PGN-AWAYTEAM), or null. */
        String homeTeam;
        String awayTeam;
        int dayOffset;
        int startHour;
        int minutes;
    }

    private static final class Seed {
        List<CalendarData> calendars;
        List<SeedEvent> events;
    }

    private final Store store;
    final Map<String, CalendarData> calendars = new LinkedHashMap<>();
    private final Map<String, EventData> events = new LinkedHashMap<>();
    private int nextId = 1;

    private CalendarApis(Store store) {
        this.store = store;
    }

    static CalendarApis register(StandInServer server) {
        final CalendarApis apis = new CalendarApis(server.store());
        apis.seed();

        // (empty) -> {calendars: [the calendars the signed-in user sees in the current org]}
        server.userApi("getCalendars", call -> {
            JsonArray array = new JsonArray();
            for (CalendarData cal : apis.visibleCalendars(call)) {
                JsonObject json = new Gson().toJsonTree(cal).getAsJsonObject();
                json.addProperty("writeAccess", apis.canWrite(call, cal) ? "1" : "0");
                array.add(json);
            }
            JsonObject answer = new JsonObject();
            answer.add("calendars", array);
            return answer;
        });

        // calendarIds (JSON array), start, end (ISO) -> {events: [events of those calendars in the range]}
        server.userApi("getEvents", call -> {
            Instant start = parseIso(call.require("start"));
            Instant end = parseIso(call.require("end"));
            List<EventData> found = new ArrayList<>();
            for (String calendarId : UserApis.idList(call.require("calendarIds"))) {
                apis.readableCalendar(call, calendarId);
                for (EventData e : apis.events.values()) {
                    if (!e.series && e.calendarId.equals(calendarId)
                            && apis.start(e).isBefore(end) && apis.end(e).isAfter(start)) {
                        found.add(e);
                    }
                }
            }
            found.sort(Comparator.comparing(apis::start));
            return apis.eventsAnswer(found);
        });

        // eventIds (JSON array), [calendarId] -> {events: [the ones found and readable]}
        server.userApi("getEventsById", call -> {
            List<EventData> found = new ArrayList<>();
            for (String id : UserApis.idList(call.require("eventIds"))) {
                EventData e = apis.events.get(stripSuffix(id));
                if (e != null && apis.canRead(call, apis.calendars.get(e.calendarId))
                        && (call.param("calendarId") == null || call.param("calendarId").equals(e.calendarId))) {
                    found.add(e);
                }
            }
            return apis.eventsAnswer(found);
        });

        // calendarId, iCalMsg -> the new event's fields (+ childEvents [{uid, dtstart, dtend}] when it repeats)
        server.userApi("addIcalEvent", call -> {
            CalendarData cal = apis.writableCalendar(call, call.require("calendarId"));
            String iCal = call.require("iCalMsg");
            apis.checkTimes(iCal);
            EventData event = apis.newEvent(cal._id, call.session.userId, null, iCal);
            JsonObject answer = apis.eventJson(event);
            String rrule = property(iCal, "RRULE");
            if (rrule != null) {
                event.series = true;
                JsonArray children = new JsonArray();
                for (EventData child : apis.occurrences(event, rrule)) {
                    JsonObject info = new JsonObject();
                    info.addProperty("uid", child.id + ID_SUFFIX);
                    info.addProperty("dtstart", property(child.iCalMsg, "DTSTART"));
                    info.addProperty("dtend", property(child.iCalMsg, "DTEND"));
                    children.add(info);
                }
                answer.add("childEvents", children);
            }
            return answer;
        });

        // calendarId, eventId, iCalMsg -> {event: the event as now stored}
        server.userApi("updateEvent", call -> {
            EventData event = apis.event(call.require("eventId"));
            apis.writableCalendar(call, event.calendarId);
            String iCal = call.require("iCalMsg");
            apis.checkTimes(iCal);
            event.iCalMsg = apis.normalize(iCal, event);
            event.updated = ISO_UTC.format(Instant.now());
            JsonObject answer = new JsonObject();
            answer.add("event", apis.eventJson(event));
            return answer;
        });

        // calendarId, eventId, [deleteStart] -> {}; with deleteStart the later occurrences of the series go too
        server.userApi("deleteEvent", call -> {
            EventData event = apis.event(call.require("eventId"));
            apis.writableCalendar(call, event.calendarId);
            apis.events.remove(event.id);
            String deleteStart = call.param("deleteStart");
            if (deleteStart != null && event.relatedTo != null) {
                Instant from = parseIso(deleteStart);
                Iterator<EventData> it = apis.events.values().iterator();
                while (it.hasNext()) {
                    EventData e = it.next();
                    if (event.relatedTo.equals(e.relatedTo) && !apis.start(e).isBefore(from)) {
                        it.remove();
                    }
                }
            }
            return null;
        });

        // calendarId, info (JSON) -> {}
        server.userApi("updateCalendar", call -> {
            CalendarData cal = apis.writableCalendar(call, call.require("calendarId"));
            try {
                cal.info = JsonParser.parseString(call.require("info")).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Expected a JSON object: " + call.param("info"));
            }
            return null;
        });
        return apis;
    }

    // ---------------------------------------------------------------------------------------------
    // Seed

    private void seed() {
        try (InputStream in = CalendarApis.class.getResourceAsStream("seed.json");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            if (seed.calendars != null) {
                for (CalendarData cal : seed.calendars) {
                    calendars.put(cal._id, cal);
                }
            }
            if (seed.events != null) {
                LocalDate today = LocalDate.now(ZoneOffset.UTC);
                for (SeedEvent s : seed.events) {
                    Instant start = today.plusDays(s.dayOffset).atTime(s.startHour, 0).toInstant(ZoneOffset.UTC);
                    Instant end = start.plusSeconds(60L * s.minutes);
                    String iCal = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//stand-in//calendar\r\nBEGIN:VEVENT\r\n"
                            + "SUMMARY:" + s.summary + "\r\n"
                            + (s.location != null ? "LOCATION:" + s.location + "\r\n" : "")
                            + (s.category != null ? "CATEGORIES:" + s.category + "\r\n" : "")
                            + (s.homeTeam != null ? "X-PGN-HOMETEAM:" + s.homeTeam + "\r\nX-PGN-AWAYTEAM:" + s.awayTeam + "\r\n" : "")
                            + "DTSTAMP:" + ICAL_UTC.format(Instant.now()) + "\r\n"
                            + "DTSTART:" + ICAL_UTC.format(start) + "\r\nDTEND:" + ICAL_UTC.format(end) + "\r\n"
                            + "END:VEVENT\r\nEND:VCALENDAR\r\n";
                    EventData e = new EventData();
                    e.id = s.eventId;
                    e.calendarId = s.calendarId;
                    e.creatorId = s.creatorId;
                    e.iCalMsg = normalize(iCal, e);
                    e.updated = ISO_UTC.format(Instant.now());
                    events.put(e.id, e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed.json", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Access

    /** The current org's team calendar (orgData.teamCalendarId) and the user's own calendars. */
    private List<CalendarData> visibleCalendars(Call call) {
        List<CalendarData> result = new ArrayList<>();
        for (CalendarData cal : calendars.values()) {
            if (canRead(call, cal)) {
                result.add(cal);
            }
        }
        return result;
    }

    boolean canRead(Call call, CalendarData cal) {
        if (cal == null) {
            return false;
        }
        if (cal.ownerId != null) {
            return cal.ownerId.equals(call.session.userId);
        }
        return cal.orgId != null && cal.orgId.equals(call.session.orgId)
                && store.member(cal.orgId, call.session.userId) != null;
    }

    /** A personal calendar is its owner's to write; an org calendar is its staff's. */
    private boolean canWrite(Call call, CalendarData cal) {
        if (!canRead(call, cal)) {
            return false;
        }
        if (cal.ownerId != null) {
            return true;
        }
        Store.Member member = store.member(cal.orgId, call.session.userId);
        return member != null && "staff".equals(member.role);
    }

    private CalendarData readableCalendar(Call call, String calendarId) throws ApiError {
        CalendarData cal = calendars.get(stripSuffix(calendarId));
        if (!canRead(call, cal)) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, CALENDAR_NOT_FOUND);
        }
        return cal;
    }

    private CalendarData writableCalendar(Call call, String calendarId) throws ApiError {
        CalendarData cal = readableCalendar(call, calendarId);
        if (!canWrite(call, cal)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NO_WRITE_ACCESS);
        }
        return cal;
    }

    EventData event(String eventId) throws ApiError {
        EventData e = events.get(stripSuffix(eventId));
        if (e == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, EVENT_NOT_FOUND);
        }
        return e;
    }

    // ---------------------------------------------------------------------------------------------
    // Events

    private EventData newEvent(String calendarId, String creatorId, String relatedTo, String iCal) {
        EventData e = new EventData();
        e.id = "evt-" + (nextId++);
        e.calendarId = calendarId;
        e.creatorId = creatorId;
        e.relatedTo = relatedTo;
        e.iCalMsg = normalize(iCal, e);
        e.updated = ISO_UTC.format(Instant.now());
        events.put(e.id, e);
        return e;
    }

    /** One event per occurrence of the series, each a copy of its text at its own time. */
    private List<EventData> occurrences(EventData series, String rrule) throws ApiError {
        Instant start = start(series);
        long duration = end(series).toEpochMilli() - start.toEpochMilli();
        DateList dates;
        try {
            net.fortuna.ical4j.model.DateTime seed = new net.fortuna.ical4j.model.DateTime(start.toEpochMilli());
            seed.setUtc(true);
            net.fortuna.ical4j.model.DateTime until = new net.fortuna.ical4j.model.DateTime(
                    start.atOffset(ZoneOffset.UTC).plusYears(2).toInstant().toEpochMilli());
            until.setUtc(true);
            dates = new Recur(rrule).getDates(seed, seed, until, Value.DATE_TIME, MAX_OCCURRENCES);
        } catch (ParseException | RuntimeException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Unknown repetition " + rrule);
        }
        List<EventData> result = new ArrayList<>();
        for (Object date : dates) {
            Instant at = Instant.ofEpochMilli(((java.util.Date) date).getTime());
            String text = withProperty(withProperty(withProperty(series.iCalMsg, "RRULE", null),
                    "DTSTART", ICAL_UTC.format(at)), "DTEND", ICAL_UTC.format(at.plusMillis(duration)));
            result.add(newEvent(series.calendarId, series.creatorId, series.id,
                    withProperty(text, "RELATED-TO", series.id + ID_SUFFIX)));
        }
        return result;
    }

    private void checkTimes(String iCal) throws ApiError {
        Instant start = time(iCal, "DTSTART");
        Instant end = time(iCal, "DTEND");
        if (start == null || end == null) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, BAD_ICAL);
        }
        if (!end.isAfter(start)) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, END_BEFORE_START);
        }
    }

    /** The text with the event's own UID and calendar. */
    private String normalize(String iCal, EventData e) {
        return withProperty(withProperty(iCal, "UID", e.id + ID_SUFFIX), "X-PGN-CALID", e.calendarId + ID_SUFFIX);
    }

    private Instant start(EventData e) {
        return time(e.iCalMsg, "DTSTART");
    }

    private Instant end(EventData e) {
        return time(e.iCalMsg, "DTEND");
    }

    private JsonObject eventsAnswer(List<EventData> list) {
        JsonArray array = new JsonArray();
        for (EventData e : list) {
            array.add(eventJson(e));
        }
        JsonObject answer = new JsonObject();
        answer.add("events", array);
        return answer;
    }

    /** The fields EventImpl and the firsttouch event responses read. */
    JsonObject eventJson(EventData e) {
        JsonObject json = new JsonObject();
        json.addProperty("id", e.id);
        json.addProperty("calendarId", e.calendarId);
        json.addProperty("creatorId", e.creatorId);
        if (e.relatedTo != null) {
            json.addProperty("relatedto", e.relatedTo + ID_SUFFIX);
        }
        json.addProperty("summary", unescape(property(e.iCalMsg, "SUMMARY")));
        json.addProperty("location", unescape(property(e.iCalMsg, "LOCATION")));
        json.addProperty("description", unescape(property(e.iCalMsg, "DESCRIPTION")));
        json.addProperty("dtstart", ISO_UTC.format(start(e)));
        json.addProperty("dtend", ISO_UTC.format(end(e)));
        json.addProperty("updated", e.updated);
        json.addProperty("iCalUid", e.id + ID_SUFFIX);
        json.addProperty("iCalMsg", e.iCalMsg);
        return json;
    }

    // ---------------------------------------------------------------------------------------------
    // iCalendar text

    /** The content lines of the text, folded lines joined. */
    static List<String> lines(String iCal) {
        List<String> result = new ArrayList<>();
        for (String line : iCal.split("\r?\n")) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !result.isEmpty()) {
                result.set(result.size() - 1, result.get(result.size() - 1) + line.substring(1));
            } else if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    static String name(String line) {
        int end = 0;
        while (end < line.length() && line.charAt(end) != ':' && line.charAt(end) != ';') {
            end++;
        }
        return line.substring(0, end).toUpperCase();
    }

    /** The first line of the VEVENT with this property name, or null. */
    private static String line(String iCal, String name) {
        boolean inEvent = false;
        for (String line : lines(iCal)) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (line.equalsIgnoreCase("END:VEVENT")) {
                inEvent = false;
            } else if (inEvent && name(line).equals(name)) {
                return line;
            }
        }
        return null;
    }

    /** The value of the VEVENT's property, or null. */
    static String property(String iCal, String name) {
        String line = line(iCal, name);
        return line == null ? null : line.substring(line.indexOf(':', name.length()) + 1);
    }

    /** The text with the VEVENT's property set to the value (or removed for null). */
    private static String withProperty(String iCal, String name, String value) {
        StringBuilder sb = new StringBuilder();
        boolean inEvent = false;
        for (String line : lines(iCal)) {
            if (inEvent && name(line).equals(name)) {
                continue;
            }
            if (line.equalsIgnoreCase("END:VEVENT") && inEvent && value != null) {
                sb.append(name).append(':').append(value).append("\r\n");
            }
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (line.equalsIgnoreCase("END:VEVENT")) {
                inEvent = false;
            }
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }

    /** A DTSTART/DTEND: UTC, with a TZID, floating (taken as UTC) or a date. */
    private static Instant time(String iCal, String name) {
        String line = line(iCal, name);
        if (line == null) {
            return null;
        }
        String value = line.substring(line.indexOf(':', name.length()) + 1).trim();
        String params = line.substring(name.length(), line.indexOf(':', name.length()));
        try {
            if (value.endsWith("Z")) {
                return Instant.from(ICAL_UTC.parse(value));
            }
            if (value.length() == 8) {
                return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay().toInstant(ZoneOffset.UTC);
            }
            ZoneId zone = ZoneOffset.UTC;
            int tz = params.toUpperCase().indexOf("TZID=");
            if (tz >= 0) {
                zone = ZoneId.of(params.substring(tz + 5).split(";")[0]);
            }
            return LocalDateTime.parse(value, ICAL_LOCAL).atZone(zone).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String unescape(String text) {
        return text == null ? null
                : text.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
    }

    private static Instant parseIso(String text) throws ApiError {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (RuntimeException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Not an ISO 8601 date-time: " + text);
        }
    }

    private static String stripSuffix(String id) {
        return id != null && id.endsWith(ID_SUFFIX) ? id.substring(0, id.length() - ID_SUFFIX.length()) : id;
    }
}
