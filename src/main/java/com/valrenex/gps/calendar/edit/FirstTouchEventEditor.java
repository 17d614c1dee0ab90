/*
 * Adds opponent and uniform fields to the base event editor. When a category is picked, it sets
 * whether those fields can be edited and clears them for some categories. For team calendars it
 * also presets the RSVP options. When building an event, it copies non-blank opponent and uniform
 * values from the form onto a FirstTouchEvent. Each addition runs only when the form implements
 * FirstTouchEventInputForm, and for createEvent only when the event is a FirstTouchEvent as well.
 */
package com.valrenex.gps.calendar.edit;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.edit.EventEditor;
import com.valrenex.firsttouch.calendar.edit.EventInputForm;
import com.valrenex.firsttouch.calendar.interactor.CalendarsLoader;
import com.valrenex.firsttouch.calendar.interactor.EventTitleSource;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.gps.calendar.model.FirstTouchEvent;
import com.valrenex.tokknox.calendar.model.Calendar;

import org.apache.commons.lang3.StringUtils;

public abstract class FirstTouchEventEditor extends EventEditor {

    protected FirstTouchEventEditor(
            @NonNull CalendarsLoader calendarsLoader,
            @NonNull EventTitleSource titleSource,
            @NonNull Resources resources,
            @NonNull EventFactory eventFactory ) {

        super( calendarsLoader, titleSource, resources, eventFactory );
    }

    /**
     * pos is the index of the chosen category; nothing changes while no calendar is selected
     * (negative index).
     */
    @Override
    public void onEventCategorySelected( @NonNull EventInputForm form, int pos ) {

        final int calendarPos = form.getSelectedCalendarIndex();
        if ( 0 > calendarPos )
            return;

        final Calendar calendar = getCalendar( calendarPos );

        // A calendar without an owner is a team calendar
        final boolean isTeamCalendar = ( null != calendar && StringUtils.isBlank( calendar.getOwnerId() ) );

        if ( form instanceof FirstTouchEventInputForm ) {

            final FirstTouchEventInputForm firstTouchForm = (FirstTouchEventInputForm)form;

            // Positions 0, 1 and 4 unlock opponent and uniform with RSVP available. Position 2
            // clears and locks them but keeps RSVP available. Position 3 and any other value clear
            // and lock them and make RSVP unavailable.
            switch ( pos ) {

                case 0:
                    firstTouchForm.setOpponentEditable( true );
                    firstTouchForm.setUniformEditable( true );
                    if ( isTeamCalendar )
                        updateRsvp( firstTouchForm, true );
                    break;

                case 2:
                    firstTouchForm.setOpponent( null );
                    firstTouchForm.setOpponentEditable( false );
                    firstTouchForm.setUniform( null );
                    firstTouchForm.setUniformEditable( false );
                    if ( isTeamCalendar )
                        updateRsvp( firstTouchForm, true );
                    break;

                case 3:
                    firstTouchForm.setOpponent( null );
                    firstTouchForm.setOpponentEditable( false );
                    firstTouchForm.setUniform( null );
                    firstTouchForm.setUniformEditable( false );
                    if ( isTeamCalendar )
                        updateRsvp( firstTouchForm, false );
                    break;

                case 1:
                case 4:
                    firstTouchForm.setOpponentEditable( true );
                    firstTouchForm.setUniformEditable( true );
                    if ( isTeamCalendar )
                        updateRsvp( firstTouchForm, true );
                    break;

                default:
                    firstTouchForm.setOpponent( null );
                    firstTouchForm.setOpponentEditable( false );
                    firstTouchForm.setUniform( null );
                    firstTouchForm.setUniformEditable( false );
                    if ( isTeamCalendar )
                        updateRsvp( firstTouchForm, false );
                    break;
            }
        }
    }

    @NonNull
    @Override
    protected Event createEvent() {

        // The base class fills the common fields; this method only adds opponent and uniform on
        // top.
        Event event = super.createEvent();

        final EventInputForm form = getInputForm();

        if ( event instanceof FirstTouchEvent && form instanceof FirstTouchEventInputForm ) {

            final FirstTouchEvent firstTouchEvent = (FirstTouchEvent)event;
            final FirstTouchEventInputForm firstTouchForm = (FirstTouchEventInputForm)form;

            // A blank opponent or uniform is skipped, so that field on the event keeps whatever
            // the base createEvent set.
            String value = firstTouchForm.getOpponent();
            if ( StringUtils.isNotBlank( value ) )
                firstTouchEvent.setOpponent( value );

            value = firstTouchForm.getUniform();
            if ( StringUtils.isNotBlank( value ) )
                firstTouchEvent.setUniform( value );
        }

        return event;
    }

    /**
     * true: RSVP required is on and can be changed, public is off but offered. false: required is
     * off but can still be changed, public is off and hidden.
     */
    private void updateRsvp( EventInputForm form, boolean rsvpAvailable ) {

        if ( rsvpAvailable ) {
            form.setRsvpRequired( true );
            form.setRsvpRequiredAvailable( true );
            form.setRsvpPublic( false );
            form.setRsvpPublicAvailable( true );
        }
        else {
            form.setRsvpRequired( false );
            form.setRsvpRequiredAvailable( true );
            form.setRsvpPublic( false );
            form.setRsvpPublicAvailable( false );
        }
    }
}
