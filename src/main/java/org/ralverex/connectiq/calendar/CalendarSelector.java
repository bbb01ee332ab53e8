/*
 * Lets the user pick which of the phone's calendars the app reads, and stores the choice in the
 * default shared preferences as one comma-joined string of ids under a single key. show lists
 * every calendar through readCalendars and pre-checks those whose ids getSelected returns. On OK
 * it writes the checked ids back and then calls the listener; Cancel leaves the stored string
 * unchanged. getSelected and readCalendars are package-private, so other classes in this package
 * can read the stored choice and the calendar list without the dialog.
 */
package org.ralverex.connectiq.calendar;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog that chooses which of the phone's calendars are read; none chosen means all.
 */
public class CalendarSelector {

    public interface OnCalendarSelected {
        void onCalendarSelected();
    }

    private static final String SELECTED_KEY = "CalendarService_Calendars";

    private final Context mContext;
    private final OnCalendarSelected mListener;

    public CalendarSelector(Context ctx, OnCalendarSelected listener) {
        mContext = ctx;
        mListener = listener;
    }

    static List<Long> getSelected(Context ctx) {
        List<Long> ids = new ArrayList<>();
        // The default is an empty string, which splits into no pieces, so with nothing stored the
        // list is empty; a stored "3,7" gives [3, 7].
        String selected = PreferenceManager.getDefaultSharedPreferences(ctx).getString(SELECTED_KEY, "");
        for (String id : TextUtils.split(selected, ",")) {
            ids.add(Long.parseLong(id));
        }
        return ids;
    }

    /** The ids of the phone's calendars; their names go into names when it is given. */
    static List<Long> readCalendars(Context ctx, List<String> names) {
        List<Long> ids = new ArrayList<>();
        // Try-with-resources closes the cursor; if query returns null, the loop's null check ends
        // it at once and the list stays empty.
        try (Cursor c = ctx.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                null, null, CalendarContract.Calendars._ID)) {
            while (c != null && c.moveToNext()) {
                // Columns 0 and 1 follow the projection order, id then display name. Both are
                // added in the same pass, so ids and names share indexes, which show relies on.
                ids.add(c.getLong(0));
                if (names != null) {
                    names.add(c.getString(1));
                }
            }
        }
        return ids;
    }

    public void show() {
        List<String> names = new ArrayList<>();
        List<Long> ids = readCalendars(mContext, names);
        List<Long> selected = getSelected(mContext);
        // The dialog callbacks below update this same array in place, so the OK handler sees each
        // toggle the user made.
        boolean[] checked = new boolean[ids.size()];
        for (int i = 0; i < checked.length; i++) {
            // A stored id that matches no current calendar gets no checkbox, so the next OK drops
            // it from the stored string.
            checked[i] = selected.contains(ids.get(i));
        }
        new AlertDialog.Builder(mContext)
                .setTitle("Calendars")
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("OK", (dialog, which) -> {
                    List<Long> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            chosen.add(ids.get(i));
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                            .putString(SELECTED_KEY, TextUtils.join(",", chosen)).apply();
                    mListener.onCalendarSelected();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
