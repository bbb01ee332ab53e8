/*
 * Robolectric tests that drive MainActivity. start creates, starts and resumes it, then drains the
 * main looper so queued fragment work has run. gallery measures and lays out the content
 * RecyclerView so its view holders exist. The tests check the calendar gallery item and its terms
 * dialog, then the drawer entries for the log, website and support, and that back returns to
 * HomeFragment.
 */
package org.ralverex.connectiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.connectiq.home.HomeFragment;
import org.ralverex.connectiq.log.LogFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        // setup() runs the activity through create, start and resume; idle() then runs anything
        // posted to the main thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static RecyclerView gallery(MainActivity activity) {
        RecyclerView gallery = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main).getView();
        // A RecyclerView creates no view holders until measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        gallery.measure(0, 0);
        gallery.layout(0, 0, 1000, 1000);
        return gallery;
    }

    /** The calendar item of the gallery: the third, after two blank ones. */
    static RecyclerView.ViewHolder calendarItem(MainActivity activity) {
        return gallery(activity).findViewHolderForAdapterPosition(2);
    }

    @Test
    public void galleryShowsCalendarWithPriceBadgeAndOpensTerms() {
        MainActivity activity = start();
        RecyclerView.ViewHolder item = calendarItem(activity);
        assertEquals("Calendar Active Watch", ((TextView) item.itemView.findViewById(R.id.name)).getText().toString());
        assertNotNull(((ImageView) item.itemView.findViewById(R.id.symbol)).getDrawable());

        // The click's effect is posted, so the looper is drained before checking the latest
        // dialog.
        item.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerOpensLogWebsiteAndSupportAndBackReturnsHome() {
        MainActivity activity = start();
        // Logged before the log screen opens, so the list's first entry holds it; the check uses
        // endsWith because the entry may carry text before the message.
        LogFragment.log("a logged message");
        activity.onSelectMenuItemById(R.id.nav_app_log);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View log = activity.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        assertEquals("1.0", ((TextView) log.findViewById(R.id.textVersion)).getText().toString());
        ListView list = log.findViewById(R.id.log_list);
        assertTrue(((String) list.getAdapter().getItem(0)).endsWith("a logged message"));

        activity.onSelectMenuItemById(R.id.nav_show_website);
        // getNextStartedActivity hands back recorded intents in order, so each check reads the
        // intent that the menu item just before it started.
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.sampleworks.example", website.getDataString());
        activity.onSelectMenuItemById(R.id.nav_contact_support);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, support.getAction());
        assertEquals("support@sampleworks.example", support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Back from the log screen must leave HomeFragment as the content.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
    }
}
