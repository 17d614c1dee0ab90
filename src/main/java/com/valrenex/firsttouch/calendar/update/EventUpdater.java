/*
 * Extends the event editor to edit an existing event: it loads the event by id through its own
 * EventLoader and prefills the inherited input form. Each lifecycle call goes to the base editor
 * and then to the loader. The loader listener is attached in onStart and detached in onStop, so
 * load results only arrive while started. A fresh event is stored and reported through
 * onDataArrived, and isAllDataReady also requires it. Completing input and load errors are both
 * left without action here.
 */
package com.valrenex.firsttouch.calendar.update;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.calendar.edit.EventEditor;
import com.valrenex.firsttouch.calendar.edit.EventInputForm;
import com.valrenex.firsttouch.calendar.interactor.CalendarsLoader;
import com.valrenex.firsttouch.calendar.interactor.EventLoader;
import com.valrenex.firsttouch.calendar.interactor.EventRepository;
import com.valrenex.firsttouch.calendar.interactor.EventTitleSource;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.tokknox.calendar.model.Reminder;

import org.joda.time.DateTime;

public class EventUpdater extends EventEditor implements EventLoader.Listener {
    @NonNull
    private final EventLoader eventLoader;

    private String eventId;
    private Event event;

    protected EventUpdater(
            @NonNull CalendarsLoader calendarsLoader,
            @NonNull EventTitleSource titleSource,
            @NonNull Resources resources,
            @NonNull EventFactory eventFactory,
            @NonNull EventRepository eventRepository
    ) {
        super(calendarsLoader, titleSource, resources, eventFactory);
        // The loader is built here rather than injected, so this class alone drives its lifecycle.
        this.eventLoader = new EventLoader(eventRepository, eventFactory);
    }

    @Override
    public void onInputCompleted(@NonNull EventInputForm form) {
        //do nothing
    }

    public void setEventId(@NonNull String id) {
        this.eventId = id;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.eventLoader.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        this.eventLoader.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is attached before the loader starts, so results delivered after start
        // reach this editor.
        this.eventLoader.setListener(this);
        this.eventLoader.onStart();

        // A missing id fails immediately. Otherwise a load starts only if no event is stored and
        // none is running.
        if (this.eventId == null) {
            throw new UnsupportedOperationException("Please supply event ID through setEventId()");
        } else if (this.event == null && !this.eventLoader.isLoading()) {
            this.eventLoader.load(this.eventId);
        }
    }

    @Override
    public void onStop() {
        this.eventLoader.onStop();
        // Detaching after stopping leaves the loader without a reference to this editor while
        // stopped.
        this.eventLoader.setListener(null);

        super.onStop();
    }

    @Override
    public void onEventLoaded(@NonNull Event event, boolean wasCached) {
        // Cached deliveries are ignored; only a fresh event is stored and applied.
        if (!wasCached) {
            this.event = event;

            EventInputForm form = getInputForm();
            // Without an attached form, the event is still stored and onDataArrived still runs.
            if (form != null) {
                form.setEventTitle(event.getTitle());
                form.setLocation(event.getLocation());
                form.setSubLocation(event.getSubLocation());

                DateTime eventStart = event.getStart();
                // Start and end are set only when present, so the form keeps its own values
                // otherwise.
                if (eventStart != null) {
                    form.setStart(eventStart);
                }

                DateTime eventEnd = event.getEnd();
                if (eventEnd != null) {
                    form.setEnd(eventEnd);
                }

                form.setRecurrenceRule(event.getRecurrenceRule());
                // RSVP counts as required exactly when the event lists at least one RSVP role.
                form.setRsvpRequired(!event.getRsvpRoles().isEmpty());
                form.setRsvpPublic(event.isRsvpPublic());

                // Reminders are added one at a time to whatever the form already holds.
                for (Reminder r : event.getReminders()) {
                    form.addReminder(r);
                }

                form.setColor(event.getColor());
                form.setNotes(event.getNotes());
            }

            onDataArrived();
        }
    }

    @Override
    public void onLoadEventError(@NonNull String eventId, @Nullable Throwable error) {
        //do nothing
    }

    @Override
    protected boolean isAllDataReady() {
        // Ready only once a fresh event is stored and the base editor's data is ready.
        return this.event != null && super.isAllDataReady();
    }
}
