/*
 * Robolectric tests of the calendar feature end to end. Each test starts a local
 * SampleworksServiceStub and stores its URL under SERVICE_URL_KEY so uploads reach it; tearDown
 * stops it. phoneCalendar grants READ_CALENDAR and fills a stub calendar provider. openCalendar
 * marks the terms accepted, sets the purchase state through "purchased_items" and opens the
 * calendar screen. Background uploads and jobs are awaited with waitFor, which keeps draining the
 * main looper. The tests cover the terms dialog, the permission request, the event list and
 * calendar selection, the code and buy/send buttons, uploading and its failure, and the scheduled
 * job.
 */
package org.ralverex.connectiq.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.connectiq.MainActivity;
import org.ralverex.connectiq.R;
import org.ralverex.connectiq.home.HomeFragment;
import org.ralverex.connectiq.log.LogFragment;
import org.ralverex.connectiq.service.BillingService;
import org.ralverex.connectiq.service.PermissionActivity;
import org.ralverex.connectiq.stubs.CalendarProviderStub;
import org.ralverex.connectiq.stubs.SampleworksServiceStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static final long HOUR = 60 * 60 * 1000;
    /**
     * The stub service keys stored events by this code.
     */
    private static final String CODE = "WATCH1234";

    private Application app;
    private SharedPreferences prefs;
    private SampleworksServiceStub service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Port 0 lets the system pick a free port, and getUrl reports the one actually bound;
        // commit() writes synchronously, so the URL is in place before any activity starts.
        service = new SampleworksServiceStub(0);
        prefs.edit().putString(CalendarService.SERVICE_URL_KEY, service.getUrl()).commit();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Tries up to 500 rounds of draining the main looper and sleeping 10 ms, about five seconds.
     * Results posted to the main thread only appear through the drain. The final assert fails the
     * test if the condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Two calendars: #1 with an all-day event today, a long title tomorrow and a past one; #2 with one this week and one beyond. */
    private void phoneCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Registers the stub under the calendar authority, so CalendarService's queries and the
        // inserts below reach it.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        long today = CalendarService.getToday();
        // In a fresh table these rows get ids 1 and 2, which the event calls below use as calendar
        // ids.
        for (String name : new String[]{"Private", "Work"}) {
            ContentValues calendar = new ContentValues();
            calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        }
        // The window is today through today+168h. Holiday, the 33h meeting and the 82h Dentist
        // overlap it; Past ends 39h before today and Next month starts at 240h, so three events
        // count.
        event(1, "Holiday", today, today + 24 * HOUR, true);
        event(1, "A very long meeting title that goes on", today + 33 * HOUR, today + 34 * HOUR, false);
        event(1, "Past", today - 40 * HOUR, today - 39 * HOUR, false);
        event(2, "Dentist", today + 82 * HOUR, today + 83 * HOUR, false);
        event(2, "Next month", today + 240 * HOUR, today + 241 * HOUR, false);
    }

    private void event(long calendar, String title, long start, long end, boolean allDay) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendar);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        event.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    private MainActivity openCalendar(boolean purchased) {
        // Acceptance skips the terms dialog. "purchased_items" holds the comma-terminated calendar
        // item id when purchased, or is empty.
        prefs.edit().putBoolean("CalendarService_Accepted", true)
                .putString("purchased_items", purchased ? "ralverex.connectiq.calendar," : "").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSelectMenuItemById(R.id.nav_app_calendar);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
    }

    /**
     * Waits for the adapter and copies its strings. It then clears the adapter, so a later call
     * waits for a fresh one instead of reading the old list.
     */
    private List<String> shownEvents(MainActivity activity) throws InterruptedException {
        ListView list = screen(activity).findViewById(R.id.calendar_list);
        waitFor(() -> list.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add((String) adapter.getItem(i));
        }
        list.setAdapter(null);
        return shown;
    }

    @Test
    public void termsAreAskedUntilAccepted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSelectMenuItemById(R.id.nav_app_calendar);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining returns to HomeFragment and stores nothing, so the dialog must appear again on
        // the next visit.
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);

        activity.onSelectMenuItemById(R.id.nav_app_calendar);
        terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CalendarService.isAccepted());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof CalendarFragment);
    }

    @Test
    public void missingPermissionIsRequested() {
        // No permission is granted in this test, so opening the screen starts PermissionActivity
        // for a result; building that activity records the READ_CALENDAR request.
        MainActivity activity = openCalendar(false);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void upcomingEventsOfSelectedCalendarsAreListed() throws Exception {
        phoneCalendar();
        MainActivity activity = openCalendar(false);
        List<String> shown = shownEvents(activity);
        long today = CalendarService.getToday();
        assertEquals(3, shown.size());
        // An all-day event today shows "Today" with no time; "#1" is the position of its calendar
        // in the list.
        assertEquals("Today - Holiday #1", shown.get(0));
        assertEquals(CalendarService.formatDate(today, today + 33 * HOUR, false)
                + " - A very long meeting title tha #1", shown.get(1));
        // 33h after midnight lies in tomorrow's window of 24h to 48h.
        assertTrue(shown.get(1).startsWith("Tomorrow "));
        assertEquals(CalendarService.formatDate(today, today + 82 * HOUR, false) + " - Dentist #2", shown.get(2));

        ((CalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main))
                .onMenuItem(R.id.menu_calendar_selector);
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView calendars = selector.getListView();
        // Picks the second calendar, "Work", alone. After OK only Dentist remains, shown as #1
        // because the number is its position among the selected calendars, not the calendar id.
        calendars.performItemClick(calendars.getAdapter().getView(1, null, calendars), 1, 1);
        selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(CalendarService.formatDate(today, today + 82 * HOUR, false) + " - Dentist #1"),
                shownEvents(activity));
    }

    @Test
    public void codeIsKeptAndButtonsFollowThePurchase() {
        MainActivity activity = openCalendar(false);
        ((EditText) screen(activity).findViewById(R.id.calendar_code)).setText(CODE);
        // Without a purchase, buy is shown and send is hidden.
        assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.calendar_buy).getVisibility());
        assertEquals(View.GONE, screen(activity).findViewById(R.id.calendar_send).getVisibility());
        // no billing connection here: the purchase fails at once instead of never answering
        boolean[] failed = {false};
        MainActivity.mBillingService.purchaseItem(activity, "ralverex.connectiq.calendar", new BillingService.OnPurchasingListener() {
            @Override
            public void onError() {
                failed[0] = true;
            }

            @Override
            public void onPurchase() {
            }
        });
        // onError was called synchronously, inside purchaseItem.
        assertTrue(failed[0]);

        // A new activity with the purchase recorded must still show the typed code and swap the
        // buttons.
        activity = openCalendar(true);
        assertEquals(CODE, ((EditText) screen(activity).findViewById(R.id.calendar_code)).getText().toString());
        assertEquals(View.GONE, screen(activity).findViewById(R.id.calendar_buy).getVisibility());
        assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.calendar_send).getVisibility());
        screen(activity).findViewById(R.id.calendar_ciq).performClick();
        // The ciq button opens CALENDAR_CIQ_URL in a viewing activity.
        assertEquals(CalendarFragment.CALENDAR_CIQ_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, CalendarFragment.getGalleryStateSymbol());
    }

    @Test
    public void sendUploadsTheEventsUnderTheCode() throws Exception {
        phoneCalendar();
        // A stored code lets send go past the "enter the code" check.
        prefs.edit().putString("CalendarService_Code", CODE).commit();
        MainActivity activity = openCalendar(true);
        screen(activity).findViewById(R.id.calendar_send).performClick();
        TextView uploaded = screen(activity).findViewById(R.id.calendar_uploaded);
        // The label changes only after upload succeeds and onUpdateState runs on the main thread.
        waitFor(() -> uploaded.getText().toString().startsWith("Last uploaded "));
        String[] lines = service.getEvents(CODE).split("\n");
        assertEquals(3, lines.length);
        assertEquals(CalendarService.getEventsPlain(), service.getEvents(CODE));
        // Dentist is not all-day and has no location, so both fields are empty. With no selection
        // the list is all calendars [1, 2], so its calendar gives 2.
        assertTrue(lines[2].matches("\\d+;\\d+;;Dentist;;2"));
        // saveLog writes the in-memory log to the "log" preference read below.
        LogFragment.saveLog(app);
        assertTrue(prefs.getString("log", "").contains("calendar uploaded"));
    }

    @Test
    public void sendWithoutCodeOrServiceStoresNoUploadTime() throws Exception {
        MainActivity activity = openCalendar(true);
        screen(activity).findViewById(R.id.calendar_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No code is stored yet, so the click only shows the toast.
        assertEquals("Please enter the code shown on your watch", ShadowToast.getTextOfLatestToast());

        // With the server stopped the connection fails, so upload takes its failure path and
        // stores no time.
        service.stop();
        prefs.edit().putString("CalendarService_Code", CODE).commit();
        screen(activity).findViewById(R.id.calendar_send).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Calendar upload failed"));
        assertFalse(prefs.contains("CalendarService_Uploaded"));
    }

    @Test
    public void uploadJobIsScheduledAndUploadsOnlyWhenPurchased() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity schedules job 0 for CalendarUpdateJob; the boot broadcast below
        // must schedule it again after cancelAll.
        assertEquals(CalendarUpdateJob.class.getName(), scheduler.getPendingJob(0).getService().getClassName());
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduler.getPendingJob(0) != null);
        assertTrue(prefs.getString("log", "").contains("uploads scheduled after reboot"));

        phoneCalendar();
        prefs.edit().putString("CalendarService_Code", CODE).commit();
        // When not purchased the job runs but uploads nothing, so the stub holds no events; when
        // purchased it uploads. In both cases the job schedules its next run as job 0.
        for (boolean purchased : new boolean[]{false, true}) {
            prefs.edit().putString("purchased_items", purchased ? "ralverex.connectiq.calendar," : "").commit();
            scheduler.cancelAll();
            CalendarUpdateJob job = Robolectric.buildService(CalendarUpdateJob.class).create().get();
            job.onStartJob(null);
            waitFor(() -> shadowOf(job).getIsJobFinished());
            assertEquals(purchased, service.getEvents(CODE) != null);
            JobInfo next = scheduler.getPendingJob(0);
            assertEquals(CalendarUpdateJob.class.getName(), next.getService().getClassName());
        }
    }
}
