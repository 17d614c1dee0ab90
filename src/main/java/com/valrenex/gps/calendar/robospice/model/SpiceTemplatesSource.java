/*
 * Loads named stats Templates through RoboSpice and passes each result to the registered
 * listeners. A SpiceManager bound to the app's CalendarApiService runs the requests, so
 * start(context) must be called before load, and stop() when finished. Each load sends one
 * StatsTemplateRequest, cached under the template's name, and an inner listener forwards a
 * successful result to every registered TemplatesSourceListener.
 */
package com.valrenex.gps.calendar.robospice.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.gps.calendar.gamestats.StatsTemplateRequest;
import com.valrenex.gps.calendar.model.stats.Template;
import com.valrenex.gps.calendar.model.stats.TemplatesSource;
import com.valrenex.gps.calendar.robospice.CalendarApiService;

import java.util.LinkedList;
import java.util.List;

public class SpiceTemplatesSource implements TemplatesSource {
    /**
     * Created on the first addListener call; until then it is null, and both removal and delivery
     * check for that.
     */
    private List<TemplatesSourceListener> listeners;
    private SpiceManager spiceMgr;

    public SpiceTemplatesSource() {
        super();
        this.spiceMgr = new SpiceManager(CalendarApiService.class);
    }

    public void start(Context context) {
        spiceMgr.start(context);
    }

    public void stop() {
        // shouldStop lets the manager wind down asynchronously rather than stopping it at once.
        spiceMgr.shouldStop();
    }

    @Override
    public void addListener(TemplatesSourceListener l) {
        if (l == null)
            throw new IllegalArgumentException("Must supply the listener instance");
        if (listeners == null)
            listeners = new LinkedList<>();
        // Adding the same listener twice is ignored, so each listener gets one callback per loaded
        // template.
        if (listeners.contains(l) == false)
            listeners.add(l);
    }

    @Override
    public void removeListener(TemplatesSourceListener l) {
        if (l == null)
            throw new IllegalArgumentException("Must supply the listener instance");
        if (listeners != null)
            listeners.remove(l);
    }

    @Override
    public void load(String name) {
        if (name == null)
            throw new IllegalArgumentException("Must supply the name of the template");
        StatsTemplateRequest req = new StatsTemplateRequest(name);
        // The template name doubles as the cache key, so repeated loads of one name share a cache
        // entry in the "templates" persister.
        final CachedSpiceRequest<Template> cachedReq = new CachedSpiceRequest<>(req, name, 0L);
        // Lets an expired cached Template still be delivered instead of being discarded.
        cachedReq.setAcceptingDirtyCache(true);
        spiceMgr.execute(cachedReq, new TemplateRequestListener(name));
    }

    /**
     * Non-static inner class, so it can read the outer listener list and report the outer source
     * as the origin of each result.
     */
    private class TemplateRequestListener implements RequestListener<Template> {
        private String name;

        public TemplateRequestListener(String name) {
            this.name = name;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // On failure only the stack trace is printed; listeners get no callback.
            if (e != null)
                e.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Template result) {
            // Each listener receives this source, the requested name and the loaded Template.
            if ((listeners != null) && (listeners.size() > 0))
                for (TemplatesSourceListener l : listeners)
                    l.onTemplateLoaded(SpiceTemplatesSource.this, name, result);
        }
    }
}
