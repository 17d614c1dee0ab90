/*
 * Team-event APIs of the stand-in server (see StandInServer): ReplyEventInvite. Parameter names
 * follow the app's reply requests (tokknox ReplyEventInvitationRequest, firsttouch ReplyRsvpRequest);
 * the answer carries the event as SingleEventResponse reads it (ApiResponse reads only the result).
 *
 * A reply lands in the event's iCalendar text as one ATTENDEE line per user,
 * "ATTENDEE;PARTSTAT=<partstat>[;X-PGN-NOTE=<note>]:mailto:<userId>@pgnapps", replacing that
 * user's earlier reply. A user replies for himself; staff and a player's parent (the player's
 * parentEmail / parent2Email in the org) may also reply as the player.
 */
package com.valrenex.gps.server;

import com.google.gson.JsonObject;

import com.valrenex.gps.server.CalendarApis.EventData;
import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

final class TeamEventApis {

    static final String NOT_INVITED = "Not a member of the event's team";
    static final String CANNOT_REPLY_AS = "Cannot reply for this user";

    private TeamEventApis() {
    }

    static void register(StandInServer server, CalendarApis calendar) {
        final Store store = server.store();

        // eventId, partstat (ACCEPTED|DECLINED), [xpgnnote], [replyAsUserId] -> {event}
        server.userApi("ReplyEventInvite", call -> {
            EventData event = calendar.event(call.require("eventId"));
            CalendarApis.CalendarData cal = calendar.calendars.get(event.calendarId);
            if (!calendar.canRead(call, cal) || cal.orgId == null) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_INVITED);
            }
            String partstat = call.require("partstat");
            if (!"ACCEPTED".equals(partstat) && !"DECLINED".equals(partstat)) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Unknown partstat " + partstat);
            }
            String userId = call.param("replyAsUserId");
            if (userId == null || userId.equals(call.session.userId)) {
                userId = call.session.userId;
            } else if (!mayReplyAs(store, cal.orgId, call, userId)) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, CANNOT_REPLY_AS);
            }
            String note = call.param("xpgnnote");
            String attendee = "ATTENDEE;PARTSTAT=" + partstat
                    + (note != null ? ";X-PGN-NOTE=\"" + note.replace("\"", "'") + "\"" : "")
                    + ":mailto:" + userId + "@pgnapps";
            event.iCalMsg = withAttendee(event.iCalMsg, userId, attendee);
            JsonObject answer = new JsonObject();
            answer.add("event", calendar.eventJson(event));
            return answer;
        });
    }

    private static boolean mayReplyAs(Store store, String orgId, Call call, String userId) {
        Store.Member me = store.member(orgId, call.session.userId);
        Store.Member player = store.member(orgId, userId);
        if (me == null || player == null) {
            return false;
        }
        if ("staff".equals(me.role)) {
            return true;
        }
        String myEmail = store.user(call.session.userId).email;
        return myEmail.equalsIgnoreCase(String.valueOf(player.extras.get("parentEmail")))
                || myEmail.equalsIgnoreCase(String.valueOf(player.extras.get("parent2Email")));
    }

    /** The text with the user's ATTENDEE line replaced by the given one, at the end of the VEVENT. */
    private static String withAttendee(String iCal, String userId, String attendee) {
        StringBuilder sb = new StringBuilder();
        String mine = ":mailto:" + userId.toLowerCase() + "@pgnapps";
        for (String line : CalendarApis.lines(iCal)) {
            if (CalendarApis.name(line).equals("ATTENDEE") && line.toLowerCase().endsWith(mine)) {
                continue;
            }
            if (line.equalsIgnoreCase("END:VEVENT")) {
                sb.append(attendee).append("\r\n");
            }
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }
}
