/*
 * Shows the calendar feature: buy or send buttons driven by purchase state, the sync code field,
 * the last upload time and a list of upcoming events. onCreateView finds the views, wires the
 * buttons to billing, the store page and CalendarService.sendEvents, then fills the list, buttons
 * and upload label. Event text from CalendarService.getEventsPlain is parsed on a background
 * thread and the adapter is set on the main looper. MainActivity calls onUpdateState and
 * onMenuItem on it; the selector menu item opens CalendarService's selector, which calls back
 * onCalendarSelected to reload the list.
 */
package org.ralverex.connectiq.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.ralverex.connectiq.MainActivity;
import org.ralverex.connectiq.R;
import org.ralverex.connectiq.service.BillingService;
import org.ralverex.connectiq.service.FragmentInterface;

public class CalendarFragment extends Fragment implements FragmentInterface, CalendarSelector.OnCalendarSelected {

    private View        mView;

    private Button      mButtonBuy = null;
    private Button      mButtonCIQ = null;
    private Button      mButtonSend = null;

    private ListView    mCalendarList;
    private TextView    mUploaded;
    private EditText    mEditCode;

    public static final String CALENDAR_CIQ_URL = "https://apps.garmin.com/en-US/apps/e6f08de7-0999-4df1-8674-997c4b736bd9";

    /**
     * Returns a buy badge drawable id while the calendar product is unpurchased and 0 otherwise;
     * it is static so callers can ask before any fragment exists, but it needs
     * MainActivity.mBillingService to be set.
     */
    public static int getGalleryStateSymbol(){
        if(MainActivity.mBillingService.isNotPurchased("ralverex.connectiq.calendar")){
            return R.drawable.symbol_buy_1_99;
        }
        else {
            return 0;
        }
    }
    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_calendar, container, false);

        mButtonBuy = mView.findViewById(R.id.calendar_buy);
        // Each view lookup is null-checked, so a layout without that id simply gets no listener.
        if(mButtonBuy != null) {
            mButtonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCalendarBuy(v);
                }
            });
        }

        mButtonCIQ = mView.findViewById(R.id.calendar_ciq);
        if(mButtonCIQ != null) {
            mButtonCIQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCalendarCIQ(v);
                }
            });
        }

        mButtonSend = mView.findViewById(R.id.calendar_send);
        if(mButtonSend != null) {
            mButtonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCalendarSend(v);
                }
            });
        }

        mCalendarList = mView.findViewById(R.id.calendar_list);

        mUploaded = mView.findViewById(R.id.calendar_uploaded);

        mEditCode = mView.findViewById(R.id.calendar_code);
        if(mEditCode != null){
            mEditCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Saves the code on any editor action; returning false leaves the default
                    // action handling in place.
                    CalendarService.setCode(v.getText().toString());
                    return false;
                }
            });
            mEditCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing reaching 9 or more characters saves the code at once, e.g. each
                    // keystroke from the 9th on calls setCode; shorter codes are saved only
                    // through the editor action.
                    if(s.toString().length() >= 9){
                        CalendarService.setCode(s.toString());
                    }
                }
            });
            // The watcher is already attached, so setting the stored text fires afterTextChanged
            // and writes a code of 9 or more characters back once.
            mEditCode.setText(CalendarService.getCode());

        }

        updateCalendar();
        updateButtons();
        updateUploaded();

        return mView;
    }
    public void updateButtons(){

        // allow is true once purchased: the buy button shows only before purchase, the send button
        // only after, and the store button always.
        boolean allow = MainActivity.mBillingService.isNotPurchased("ralverex.connectiq.calendar") ? false : true;
        if(mButtonBuy != null){
           mButtonBuy.setVisibility(allow ? View.GONE : View.VISIBLE);
        }
        if(mButtonCIQ != null){
            mButtonCIQ.setVisibility(View.VISIBLE);
        }
        if(mButtonSend != null){
            mButtonSend.setVisibility(allow ? View.VISIBLE : View.GONE);
        }
    }
    public void updateUploaded(){
        if(mUploaded != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            long uploaded = 0;
            try {
                // Stored upload time in epoch milliseconds; a missing key or any read error leaves
                // 0, and then the label keeps its layout text.
                uploaded = prefs.getLong("CalendarService_Uploaded", 0);

            } catch (Exception ex) {
            }

            if(uploaded > 0) {
                // Picks a 24-hour or 12-hour pattern to match the device clock setting.
                String date = DateFormat.is24HourFormat(getContext())
                        ? new SimpleDateFormat("d MMM yyyy - HH:mm").format(uploaded)
                        : new SimpleDateFormat("d MMM yyyy - h:mm a").format(uploaded);
                mUploaded.setText(getString(R.string.calendar_last_uploaded) + " " + date);
            }
        }

    }
    public void updateCalendar(){

        // Needs mView, so this must run after onCreateView; lv is captured for the posted
        // runnable.
        ListView lv = mView.findViewById(R.id.calendar_list);

        // The context is read on the calling thread before the background thread starts, because
        // the adapter needs it.
        final Context ctx = getActivity();

        Thread thread = new Thread() {
            @Override
            public void run() {

                List<String> eventList = new ArrayList<String>();

                String data = CalendarService.getEventsPlain();
                if(data != null) {

                    long today = CalendarService.getToday();
                    // Each line of the plain data is one event, with semicolon-separated fields.
                    String[] events = data.split("\n");

                    for(int i = 0; i < events.length; ++i) {

                        if(events[i] == null) continue;

                        String[] fields = events[i].split(";");
                        // the category is read from field 5
                        if (fields.length > 5) {

                            long start_time = Long.parseLong(fields[0]) * 60 * 1000;
                            boolean allday = !fields[2].equals("");
                            String title = fields[3];
                            String category = fields[5];

                            // The start time is formatted relative to today's value from
                            // CalendarService.
                            String date = CalendarService.formatDate(today, start_time, allday);
                            eventList.add(date + " - " + title + " #" +category);
                        }
                    }
                }

                // A ListView may only be touched on the main thread, so the finished list is
                // handed over through a Handler on the main looper; the list is not changed after
                // posting.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // Create the adapter to convert the array to views
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, eventList);
                        // Attach the adapter to a ListView
                        lv.setAdapter(adapter);
                    }
                });

            }

        };

        thread.start();
    }

    public void onCalendarBuy(View view){

        String product = "ralverex.connectiq.calendar";

        // Both callbacks are empty, so the buttons change only when updateButtons runs again, as
        // through onUpdateState.
        MainActivity.mBillingService.purchaseItem(getActivity(), product, new BillingService.OnPurchasingListener(){

            @Override
            public void onPurchase() {
            }

            @Override
            public void onError() {
            }
        });

    }
    public void onCalendarCIQ(View view){

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(CALENDAR_CIQ_URL));
        startActivity(i);
    }

    public void onCalendarSend(View view){

        CalendarService.sendEvents(getActivity());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On a first attach the buttons are still null, so this only runs the null checks; they
        // are shown correctly once onCreateView calls updateButtons.
        updateButtons();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onUpdateState() {
        // Called by MainActivity, even before the view exists; both updates null-check their
        // views.
        updateButtons();
        updateUploaded();
    }

    @Override
    public void onMenuItem(int id) {
        if(id == R.id.menu_calendar_selector) {
            // Passes this fragment as the listener so onCalendarSelected fires after a choice.
            CalendarService.showSelector(this);
        }
    }
    @Override
    public void onCalendarSelected() {
        // Rebuilds the event list so it reflects the newly selected calendars.
        updateCalendar();
    }
}
