/*
 * Checks that the launcher lists six screens and that a tapped row starts the matching screen
 * activity. Also checks that Up from a screen starts the launcher with CLEAR_TOP and finishes the
 * screen.
 */
package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheSixScreensAndATapOpensOne() throws Exception {
        Activity home = new Host().launch();
        // The list is the first child of the content view; Host.open finds it the same way.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, list.getCount());
        assertEquals(home.getString(R.string.Audio456075_activity_title), list.getItemAtPosition(3));
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio456075.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() throws Exception {
        Host host = new Host();
        Activity screen = host.open(host.launch(), "Audio456072");
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes the launcher already in the back stack come to the top instead of a new
        // one being stacked.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
