/*
 * Keeps one in-memory log shared by the whole process, newest first and capped at 100 lines, and
 * shows it in the fragment's ListView whenever that view exists. The log and the view reference
 * are both static, so the static methods can be called from anywhere without a fragment instance,
 * and updateList quietly does nothing while no view is attached. The log can be stored in default
 * shared preferences as one newline-separated string. logPersistent chains load, append and save
 * so that one message reaches storage.
 */
package org.ralverex.connectiq.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.ralverex.connectiq.R;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class LogFragment extends Fragment {
    /**
     * Lines are prefixed with a timestamp by log(); loadLog and saveLog hold this list's lock
     * while they read or rewrite it.
     */
    private static List<String> mLogList = new ArrayList<>();
    /**
     * Set in onCreateView and cleared in onDetach, so it is non-null only while the fragment's
     * view is live.
     */
    private static ListView mListView = null;

    public LogFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment LogFragment.
     */
    public static LogFragment newInstance(String param1, String param2) {
        return new LogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_log, container, false);

        TextView versionView = view.findViewById(R.id.textVersion);
        // If the layout has no version view, this step is skipped; if the package lookup fails,
        // the text is left unchanged.
        if (versionView!=null) {
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionView.setText(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }

        mListView = view.findViewById(R.id.log_list);
        // Shows any lines that were logged before this view existed.
        updateList();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Once this is null, later log() calls still record lines but stop touching the view.
        mListView = null;
        super.onDetach();
    }

    public static void updateList() {
        if (mListView != null) {
            // A new adapter is built over the live list each time, so the view shows the list as
            // it is at this moment.
            ArrayAdapter<String> itemsAdapter =
                    new ArrayAdapter<>(mListView.getContext(), android.R.layout.simple_list_item_1, mLogList);
            mListView.setAdapter(itemsAdapter);
        }
    }

    public static void loadLog(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String log = prefs.getString("log", "");
        // saveLog ends every line with a newline. Java's split drops trailing empty strings, so
        // "a\nb\n" gives ["a","b"], while a missing value "" gives [""], which the empty check
        // below skips.
        String[] messages = log.split("\n");
        synchronized (mLogList) {
            // Replaces the in-memory list entirely, so lines logged since the last save are
            // discarded.
            mLogList.clear();
            for (int i=0; i< messages.length; i++) {
                if (!(messages[i].isEmpty()))
                    mLogList.add(messages[i]);
            }
        }
    }

    public static void saveLog(Context ctx) {
        StringBuilder messages = new StringBuilder();
        synchronized (mLogList) {
            for (int i=0; i<mLogList.size(); i++) {
                // A message that itself contains a newline comes back from loadLog as several
                // separate lines.
                messages.append(mLogList.get(i)).append("\n");
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("log", messages.toString());
        // apply() writes to storage asynchronously, so this returns before the write completes.
        editPrefs.apply();
    }


    @SuppressLint("SimpleDateFormat")
    public static void log(String message) {
        // The prefix is the day, short month name and 24-hour time, followed by ": ".
        SimpleDateFormat format = new SimpleDateFormat("d MMM HH:mm: ");
        // New lines go to the front, and the loop below drops entries from the end until 100
        // remain, so the oldest lines are removed first.
        mLogList.add(0, format.format(System.currentTimeMillis())+message);
        while (mLogList.size()>100) mLogList.remove(mLogList.size()-1);
        updateList();

        Log.i("ConnectIQ", message);
    }

    public static void toast(Activity a, String s){
        log(s);
        if (a!=null) {
            final Context ctx = a.getApplicationContext();
            // The toast is posted to the main looper, so toast() can be called from any thread;
            // the application context outlives the Activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    public static void logPersistent(Context ctx, String message) {
        // Loading first merges the stored log back in. Without it, saveLog would overwrite storage
        // with only the current in-memory lines.
        loadLog(ctx);
        log(message);
        saveLog(ctx);
    }


}
