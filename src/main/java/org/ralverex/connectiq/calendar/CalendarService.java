/*
 * Reads the next seven days of calendar instances for the selected calendars, or for all of them
 * when none is selected, and turns them into one semicolon-separated line per event. It then POSTs
 * those lines with the watch code, form-encoded, to a URL that a preference can override. All
 * methods are static and share mContext, so the constructor must run before any of them; without
 * it hasPermission throws NullPointerException. The preferences hold the accepted flag, the code,
 * the URL and the last upload time. sendEvents checks the code and then runs upload on a new
 * thread; after a successful upload, upload posts a state refresh back to the main thread.
 */
package org.ralverex.connectiq.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.ralverex.connectiq.MainActivity;
import org.ralverex.connectiq.log.LogFragment;
import org.ralverex.connectiq.service.PermissionActivity;
import org.ralverex.connectiq.service.UpdateInterface;

/**
 * Reads the phone's calendar and uploads a short schedule to the Sampleworks Service,
 * under the code that the watch app shows.
 */
public class CalendarService {

    /**
     * Preference key that replaces DEFAULT_SERVICE_URL when set; the tests store a local server's
     * URL here.
     */
    public static final String SERVICE_URL_KEY = "CalendarService_Url";
    public static final String DEFAULT_SERVICE_URL = "https://www.sampleworks.example/calendar";

    private static final long MINUTE = 60 * 1000;
    /**
     * 86,400,000 ms; day windows below are whole multiples of this.
     */
    private static final long DAY = 24 * 60 * MINUTE;
    private static final int MAX_TEXT = 29; // less than 30 characters per item
    /**
     * Request code passed with the PermissionActivity launch in init.
     */
    private static final int REQUEST_PERMISSION = 100;

    /**
     * Every static method reads this; each new CalendarService replaces it.
     */
    private static Context mContext = null;

    public CalendarService(Context ctx) {
        mContext = ctx;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Stays false until accept() has been called once on this device's preferences.
     */
    public static boolean isAccepted() {
        return prefs().getBoolean("CalendarService_Accepted", false);
    }

    public static void accept() {
        prefs().edit().putBoolean("CalendarService_Accepted", true).apply();
    }

    private static boolean hasPermission() {
        return mContext.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only launches the permission screen when READ_CALENDAR is missing and a MainActivity exists;
     * it returns at once and does not wait for the answer.
     */
    public static void init() {
        if (!hasPermission() && MainActivity.me != null) {
            MainActivity.me.startActivityForResult(new Intent(MainActivity.me, PermissionActivity.class), REQUEST_PERMISSION);
        }
    }

    /**
     * Gives an empty string when no code is stored, which sendEvents treats as no code.
     */
    public static String getCode() {
        return prefs().getString("CalendarService_Code", "");
    }

    public static void setCode(String code) {
        // Surrounding whitespace is trimmed before storing; a null code throws
        // NullPointerException.
        prefs().edit().putString("CalendarService_Code", code.trim()).apply();
    }

    /**
     * Returns midnight of the current day in the default time zone, in epoch milliseconds.
     */
    public static long getToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    /** The calendars to read: the selected ones, or all the phone's when none is selected. */
    static List<Long> getCalendars() {
        List<Long> ids = CalendarSelector.getSelected(mContext);
        return ids.isEmpty() ? CalendarSelector.readCalendars(mContext, null) : ids;
    }

    /**
     * Turns null into an empty string, and turns ';' and newlines into spaces so a value cannot
     * break a field or a line. It then keeps 29 characters, e.g. "A very long meeting title that
     * goes on" becomes "A very long meeting title tha".
     */
    private static String cut(String text) {
        text = text == null ? "" : text.replaceAll("[;\n]", " ");
        return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
    }

    /** The events of the next week, a line each: start;end;allday;title;location;category (times in minutes). */
    public static String getEventsPlain() {
        // Null, not empty, means no permission; upload then sends an empty events field.
        if (!hasPermission()) {
            return null;
        }
        List<Long> calendars = getCalendars();
        if (calendars.isEmpty()) {
            return "";
        }
        long today = getToday();
        // The instance window is appended as path segments, from today's midnight to seven days
        // later; instances overlapping that window are returned.
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uri, today);
        ContentUris.appendId(uri, today + 7 * DAY);
        // One placeholder per calendar, e.g. ids [3, 7] give "calendar_id IN (?,?)" with args "3"
        // and "7".
        String selection = CalendarContract.Instances.CALENDAR_ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(calendars.size(), "?")) + ")";
        String[] args = new String[calendars.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(calendars.get(i));
        }
        StringBuilder events = new StringBuilder();
        // try-with-resources closes the cursor; a null cursor is skipped by the close and by the
        // loop guard, so the result is "".
        try (Cursor c = mContext.getContentResolver().query(uri.build(), new String[]{
                        CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                        CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.CALENDAR_ID},
                selection, args, CalendarContract.Instances.BEGIN + " ASC")) {
            while (c != null && c.moveToNext()) {
                // Begin and end are integer-divided into whole minutes since the epoch. The last
                // field is the 1-based position of the event's calendar in the list used, not its
                // id, e.g. list [1, 2] and calendar 2 give 2.
                events.append(c.getLong(0) / MINUTE).append(';')
                        .append(c.getLong(1) / MINUTE).append(';')
                        .append(c.getInt(2) != 0 ? "1" : "").append(';')
                        .append(cut(c.getString(3))).append(';')
                        .append(cut(c.getString(4))).append(';')
                        .append(calendars.indexOf(c.getLong(5)) + 1).append('\n');
            }
        }
        return events.toString();
    }

    /**
     * "Today" covers [today, today+DAY) and "Tomorrow" the next DAY; anything else, past dates
     * included, gets an "EEE d MMM" date. Unless the event is all-day, a time follows in 24-hour
     * or 12-hour form per the device, e.g. today+33h gives "Tomorrow " plus that time.
     */
    public static String formatDate(long today, long start, boolean allday) {
        String date;
        if (start >= today && start < today + DAY) {
            date = "Today";
        } else if (start >= today + DAY && start < today + 2 * DAY) {
            date = "Tomorrow";
        } else {
            date = new SimpleDateFormat("EEE d MMM").format(start);
        }
        if (!allday) {
            date += " " + new SimpleDateFormat(DateFormat.is24HourFormat(mContext) ? "HH:mm" : "h:mm a").format(start);
        }
        return date;
    }

    public static void showSelector(CalendarSelector.OnCalendarSelected listener) {
        // Shows the selector over MainActivity.me; the listener receives the choice.
        new CalendarSelector(MainActivity.me, listener).show();
    }

    public static void sendEvents(Activity activity) {
        String code = getCode();
        // With no code, only a toast is shown and nothing is sent.
        if (code.isEmpty()) {
            LogFragment.toast(activity, "Please enter the code shown on your watch");
            return;
        }
        // Network work must stay off the calling thread, so upload runs on a new thread and this
        // returns immediately.
        new Thread(() -> upload(activity, code)).start();
    }

    /** Posts the events under the code to the Service; true when it stored them. Not on the main thread. */
    static boolean upload(Activity activity, String code) {
        try {
            String events = getEventsPlain();
            // Both values are URL-encoded as UTF-8, so the ';' and newline separators travel as
            // %3B and %0A.
            byte[] body = ("code=" + URLEncoder.encode(code, "UTF-8")
                    + "&events=" + URLEncoder.encode(events == null ? "" : events, "UTF-8")).getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    prefs().getString(SERVICE_URL_KEY, DEFAULT_SERVICE_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Reading the response code completes the request. Any status but 200 is thrown so
            // that it takes the same failure path as a connection error.
            int response = connection.getResponseCode();
            connection.disconnect();
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("the Service answered " + response);
            }
        } catch (IOException e) {
            LogFragment.toast(activity, "Calendar upload failed: " + e.getMessage());
            return false;
        }
        // The upload time is written only after the service answered 200.
        prefs().edit().putLong("CalendarService_Uploaded", System.currentTimeMillis()).apply();
        LogFragment.log("calendar uploaded");
        // upload runs on a background thread, so the state refresh is posted to the main looper.
        // It happens only when the current MainActivity implements UpdateInterface.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (MainActivity.me instanceof UpdateInterface) {
                ((UpdateInterface) MainActivity.me).onUpdateState();
            }
        });
        return true;
    }
}
