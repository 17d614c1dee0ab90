package com.valrenex.gps.calendar;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.valrenex.gps.calendar.model.stats.Row;
import com.valrenex.gps.calendar.ui.RowsGroup;
import com.valrenex.gps.calendar.ui.StatsUIBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stats form that a template builds. */
@RunWith(RobolectricTestRunner.class)
public class StatsUIBuilderTest {

    /** A section whose rows add another kind of section lays both out as cards on the root. */
    @Test
    public void aSectionTemplateMayHoldAnAddSectionButton() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout root = new LinearLayout(activity);
        final LinearLayout section = new LinearLayout(activity);
        root.addView(section);
        final Row addPeriod = new Gson().fromJson("{type: 'button', action: 'add section', section_template: {"
                + "section_template_key: 'periods', preexpansion: 1, rows: [{type: 'title', title: 'Period'},"
                + "{type: 'button', action: 'add section', section_template: {"
                + "section_template_key: 'extra', preexpansion: 1, rows: [{type: 'title', title: 'Extra time'}]}}]}}", Row.class);

        StatsUIBuilder.build(section, addPeriod, null, null);

        // The section, a period card, an extra-time card and the two add buttons.
        assertEquals(5, root.getChildCount());
        assertTrue(root.getChildAt(1) instanceof RowsGroup);
        assertTrue(root.getChildAt(2) instanceof RowsGroup);
    }
}
