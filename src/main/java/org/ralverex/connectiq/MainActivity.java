/*
 * Hosts the app's single content area and swaps fragments into it from the navigation drawer, home
 * list taps and back presses. onCreate wires the toolbar and drawer, shows the home screen, then
 * creates the billing and calendar helpers and starts the background job and service. Every
 * navigation ends in onNavigationIdSelected, which picks a fragment class, swaps the toolbar menu,
 * builds the fragment and replaces the content view. The current fragment is kept in mFragment, so
 * toolbar clicks and state updates can be forwarded to it when it implements FragmentInterface.
 * The static me and mBillingService fields let other classes reach this activity and its billing
 * helper.
 */
package org.ralverex.connectiq;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import org.ralverex.connectiq.calendar.CalendarFragment;
import org.ralverex.connectiq.calendar.CalendarService;
import org.ralverex.connectiq.home.HomeFragment;
import org.ralverex.connectiq.home.HomeItemAdapter;
import org.ralverex.connectiq.log.LogFragment;
import org.ralverex.connectiq.service.BillingService;
import org.ralverex.connectiq.service.ConnectIQService;
import org.ralverex.connectiq.service.FragmentInterface;
import org.ralverex.connectiq.service.JobReceiver;
import org.ralverex.connectiq.service.UpdateInterface;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HomeFragment.OnListFragmentInteractionListener, UpdateInterface {

    private static final String TAG = "ConnectIQ";

    /**
     * True only while the home fragment is shown; onBackPressed uses it to finish the activity
     * from home and to return to home from anywhere else.
     */
    private boolean     mShowGallery = false;
    /**
     * Fragment last built by onNavigationIdSelected; it receives forwarded menu clicks and state
     * updates.
     */
    private Fragment    mFragment = null;

    /**
     * Set in onCreate and not cleared in this class; the static showWebsite and contactSupport do
     * nothing while it is null.
     */
    public static Activity me = null;

    /**
     * Static so fragments can query purchase state through MainActivity.mBillingService; it is
     * null until onCreate has run.
     */
    public static BillingService mBillingService = null;
    CalendarService mCalendarService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Going through the drawer menu also marks the home entry as checked, not just the
        // fragment.
        onSelectMenuItemById(R.id.nav_home);
        LogFragment.loadLog(this);

        mBillingService = new BillingService(this);

        mCalendarService = new CalendarService(this);

        // schedule the background job
        JobReceiver.scheduleJob(this, "by app");
        startService(new Intent(this, ConnectIQService.class));

    }

    @Override
    protected void onDestroy() {
        LogFragment.saveLog(this);
        mBillingService.done();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchase history is reloaded each time the activity returns to the foreground, so state
        // changed while it was away is picked up.
        mBillingService.reloadHistory();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back press order: an open drawer is closed first, any non-home screen goes back to home,
        // and only the home screen lets the default behaviour finish the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(!mShowGallery){
            onSelectMenuItemById(R.id.nav_home);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG,"onResult=" + requestCode);

        // Every activity result, whatever its request code, re-initialises the calendar service.
        CalendarService.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Clears first so menus do not pile up across screen switches; a resource of 0 leaves the
     * toolbar menu empty.
     */
    public void changeOptionsMenu(int resource){
        Toolbar toolbar = findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        menu.clear();
        if(resource != 0){
            getMenuInflater().inflate(resource, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The superclass result is what gets returned, and the item id is forwarded to the current
        // fragment whether or not the superclass handled it.
        boolean ok = super.onOptionsItemSelected(item);

        if(mFragment != null && (mFragment instanceof FragmentInterface)){
            ((FragmentInterface)mFragment).onMenuItem(id);
        }
        return ok;
    }

    /**
     * An id found in the drawer menu is checked and navigated to; any other id is treated as a
     * command for the current fragment, which lets home list items name either kind.
     */
    public void onSelectMenuItemById(int id){
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem target = menu.findItem(id);
        if(target != null){
            target.setChecked(true);
            onNavigationItemSelected(target);
        }
        else {
            if(mFragment != null && (mFragment instanceof FragmentInterface)){
                ((FragmentInterface)mFragment).onMenuItem(id);
            }
        }
    }

    public void onHome(){
        onNavigationIdSelected(R.id.nav_home);
    }
    public void onCalendar(){
        onNavigationIdSelected(R.id.nav_app_calendar);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        return onNavigationIdSelected(id);
    }

    /**
     * Returns true in every case.
     */
    public boolean onNavigationIdSelected(int id) {
        Class fragmentClass = null;

        switch (id){
            case R.id.nav_home:
                fragmentClass = HomeFragment.class;
                changeOptionsMenu(R.menu.main);
                break;
            case R.id.nav_app_calendar:
                // Until the terms are accepted no fragment is built: fragmentClass stays null,
                // only the drawer closes, and the dialog buttons re-enter this method with the
                // calendar id after ACCEPT or the home id after DECLINE.
                if(!CalendarService.isAccepted()){
                    View view = View.inflate(this, R.layout.dialog_terms, null);
                    TextView message = view.findViewById(R.id.message);
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                    message.setText(Html.fromHtml("The App Calendar Active Watch " +
                            "request a unique code from the Service to be identifiable by the Companion App. " +
                            "The App 'Sampleworks Connect Companion' ask the user for this code and transfer a shortened " +
                            "calendar schedule to the Service. The Calendar entries are limited to less then " +
                            "30 characters per item and only title, location, start time, end time will be collected. " +
                            "This data will be stored encrypted in a secure database.<br><br>Read here: " +
                            "<a href=\"https://www.sampleworks.example/impressum.html\">Sampleworks Policies</a>"));

                    new AlertDialog.Builder(this)
                            .setTitle("Terms of Service")
                            .setView(view)
                            .setPositiveButton("ACCEPT", (DialogInterface dialog, int which) -> {
                                // Acceptance is recorded before onCalendar so the re-entered call
                                // can pass the isAccepted check.
                                CalendarService.accept();
                                onCalendar();
                            })
                            .setNegativeButton("DECLINE", (DialogInterface dialog, int which) -> {
                                onHome();
                            })
                            .show();

                }
                else {
                    // The calendar service is initialised before the fragment is created and
                    // shown.
                    CalendarService.init();
                    fragmentClass = CalendarFragment.class;
                    changeOptionsMenu(R.menu.calendar_settings);
                }
                break;
            case R.id.nav_app_log:
                fragmentClass = LogFragment.class;
                changeOptionsMenu(0);
                break;
            case R.id.nav_show_website:
                // These two entries open other apps and leave fragmentClass null, so the current
                // fragment stays in place.
                showWebsite();
                break;
            case R.id.nav_contact_support:
                contactSupport();
                break;
            default:
                // Any id not matched above shows IntroFragment with an empty toolbar menu.
                fragmentClass = IntroFragment.class;
                changeOptionsMenu(0);
                break;
        }
        if(fragmentClass != null) {

            try {
                // Uses the no-argument constructor; any exception here is only printed, not
                // rethrown.
                mFragment = (Fragment) fragmentClass.newInstance();
                mShowGallery = mFragment instanceof HomeFragment;
                // This runs before the transaction attaches the fragment, so implementations run
                // without a view yet.
                if(mFragment instanceof FragmentInterface){
                    ((FragmentInterface)mFragment).onUpdateState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_main, mFragment).commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed after every selection, including the terms dialog and external-app
        // cases.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onListFragmentInteraction(HomeItemAdapter.HomeItem item) {
        onSelectMenuItemById(item.menu_id);
    }
    @Override
    public void onUpdateState() {
        // Passes UpdateInterface notifications on to the current fragment when it can take them.
        if(mFragment != null && (mFragment instanceof  FragmentInterface)){
            ((FragmentInterface)mFragment).onUpdateState();
        }
    }

    public static void showWebsite(){
        if (me != null) {
            // Hands the site address to whatever app handles ACTION_VIEW, usually a browser.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.sampleworks.example"));
            me.startActivity(i);
        }
    }
    public static void contactSupport(){
        if (me != null) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // Sends the support address and subject as extras so a mail app can prefill them.
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@sampleworks.example" });
            i.putExtra(Intent.EXTRA_SUBJECT, "Connect App Support");
            me.startActivity(i);
        }
    }

}
