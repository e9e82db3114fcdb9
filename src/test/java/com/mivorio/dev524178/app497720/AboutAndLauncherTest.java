/*
 * Checks the launcher and the About screen under Robolectric. The launcher's first entry must be
 * the tones screen and its last About, whose tap starts the About activity. That screen must show
 * its title and version, and finish when Up is chosen.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutAndLauncherTest {

    @Test
    public void launcherOpensAbout() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // About is expected to be the last entry, however many entries come before it.
        int about = list.getCount() - 1;
        assertEquals("Tones and Streams", list.getAdapter().getItem(0));
        assertEquals("About", list.getAdapter().getItem(about));
        // A click with a null view still calls the list's item click listener with this position
        // and id.
        list.performItemClick(null, about, about);
        // The shadow records the started intent instead of starting the activity, so its component
        // can be checked.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MivorioAboutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndTitleAndUpCloses() {
        MivorioAboutActivity about = Robolectric.setupActivity(MivorioAboutActivity.class);
        assertEquals("About Mivorio Audio", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        // android.R.id.home is the menu id of the action bar's Up button.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }
}
