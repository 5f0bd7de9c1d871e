/*
 * Hosts the listings screens for one chosen location, which arrives in the launch Intent, and
 * swaps fragments in and out of a single content frame. The navigation drawer, the floating
 * button, the toolbar search, the options menu and the callbacks from list fragments each build a
 * fragment, fill its argument Bundle and replace the current screen. The location's subdomain,
 * read once in onCreate, is passed to most of these screens. Most swaps are added to the back
 * stack so Back returns to the previous screen.
 */
package com.melrirel.globifieds;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melrirel.globifieds.items.AdRepository.AdItem;
import com.melrirel.globifieds.items.ItemList.Item;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Implements the listener interfaces of the hosted fragments, so those fragments call back into
 * this activity to move to the next screen.
 */
public class CityActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        CategoryListFragment.OnCategorySelectedListener,
        PostAdFragment.OnFragmentInteractionListener,
        AdViewFragment.OnFragmentInteractionListener,
        AdsListFragment.OnAdSelectedListener, AdsListFragment2.OnListFragmentInteractionListener
{

    /**
     * Set in onCreate and used by the share action to log its event.
     */
    public FirebaseAnalytics analytics;
    /**
     * Location values are copied from the launch Intent extras in onCreate, so they are null until
     * then or if the caller left an extra out.
     */
    public String locName;
    public String locId;
    public String locLatLong;
    public String subdomain;
    public String locRegion;
    public String locCountry;
    public String savedSearchKeyword;
    public String savedSearchCategory;

    /**
     * Back closes an open drawer first, and only leaves the current screen or activity once the
     * drawer is shut.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * The initial screen is the category list for category id "1" under the Local Community title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        // The extras "loc_name", "loc_id", "loc_subdomain" and "loc_latlong" must be supplied by
        // the starting Intent.
        Intent intent = getIntent();
        locName = intent.getStringExtra("loc_name");
        setTitle(locName);
        locId = intent.getStringExtra("loc_id");
        subdomain = intent.getStringExtra("loc_subdomain");
        locLatLong = intent.getStringExtra("loc_latlong");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        analytics = FirebaseAnalytics.getInstance(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The button opens the ad posting form for the current subdomain and renames the toolbar
        // to match.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new PostAdFragment();
                FragmentManager fm = getFragmentManager();

                Bundle args = new Bundle();
                args.putString("subdomain", subdomain);
                fragment.setArguments(args);

                fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                setTitle(R.string.post_ad);
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer; syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView navHeaderTitle = headerView.findViewById(R.id.header_text);
        // The drawer header shows the app name followed by the location name.
        navHeaderTitle.setText("Globifieds - " + locName);
        navigationView.setNavigationItemSelectedListener(this);

        Fragment fragment = new CategoryListFragment();
        FragmentManager fm = getFragmentManager();

        Bundle args = new Bundle();
        args.putString("cat_id", "1");
        args.putString("subdomain", subdomain);
        args.putString("title", getString(R.string.local_community));
        fragment.setArguments(args);

        // This first transaction is not added to the back stack, so pressing Back from the initial
        // category list leaves the activity rather than showing an empty frame.
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }


    /**
     * Opens the ads list for the tapped category, passing its code as "cat_id" and its label as
     * both the fragment title and the toolbar title.
     */
    @Override
    public void onCategorySelected(Item item) {
        Fragment fragment = new AdsListFragment();
        FragmentManager fm = getFragmentManager();

        Bundle args = new Bundle();
        args.putString("cat_id", item.code);
        args.putString("title", item.label);

        fragment.setArguments(args);

        fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        setTitle(item.label);
    }


    /**
     * Ads from the user's own list get a three-choice dialog, while any other ad opens its detail
     * view straight away.
     */
    @Override
    public void onAdSelected(final AdItem item) {
        // These are final so the anonymous dialog listener below can reach them when a choice is
        // made later.
        final Fragment fragment = new AdViewFragment();
        final FragmentManager fm = getFragmentManager();
        final Bundle args = new Bundle();
        if(item.source.equals("my_ads")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setItems(R.array.myad_choices, new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("NewApi")
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(DialogInterface dialog, int which) {
                    // The index follows the order of the entries in R.array.myad_choices: 0 opens,
                    // 1 deletes, 2 dismisses.
                    if (which == 0) {
                        // An own ad is opened with the subdomain stored on the ad itself, not with
                        // the activity's current location.
                        args.putString("subdomain", item.subdomain);
                        args.putString("ad_id", item.adId);
                        fragment.setArguments(args);
                        fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                        setTitle(getString(R.string.ad_details));
                    } else if(which == 1) {
                        // delete the ad from the local database and from the open My Ads list
                        SQLiteDatabase myDb = openOrCreateDatabase("globo_ads.db", MODE_PRIVATE, null);
                        // declare tables (if not exists)
                        String sql = "CREATE TABLE IF NOT EXISTS myad (subdomain VARCHAR, title VARCHAR, id INTEGER);";
                        // Creating the table first means the DELETE does not fail on a device
                        // where no ad has been saved yet.
                        myDb.execSQL(sql);
                        // The ad id is passed as a bound argument rather than being concatenated
                        // into the SQL.
                        myDb.execSQL("DELETE FROM myad where id = ?;", new Object[]{item.adId});
                        myDb.close();

                        // The tag "myads_fragment" is the one given when the My Ads screen is
                        // shown from the drawer, so the visible list drops the deleted row without
                        // being reloaded; if that screen is not present, only the database row is
                        // removed.
                        AdsListFragment2 listFragment = (AdsListFragment2) getFragmentManager().findFragmentByTag("myads_fragment");
                        if (listFragment!= null) {
                            listFragment.removeAd(item);
                        }

                    }else if(which == 2) {
                        dialog.dismiss();
                    }
                }});
            builder.show();
        }else {
            // Ads reached through category lists or search use the activity's own subdomain.
            args.putString("subdomain", subdomain);
            args.putString("ad_id", item.adId);
            fragment.setArguments(args);
            fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
            setTitle(getString(R.string.ad_details));
        }
    }

    /**
     * Besides inflating the menu, this wires the search action so a submitted keyword opens an ads
     * list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.city, menu);
        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search always runs under category id "1" with the Local Community title,
                // adding the typed text as "search_kwd"; the toolbar title is left unchanged.
                Fragment fragment = new AdsListFragment();
                FragmentManager fm = getFragmentManager();

                Bundle args = new Bundle();
                args.putString("cat_id", "1");
                args.putString("subdomain", subdomain);
                args.putString("title", getString(R.string.local_community));
                args.putString("search_kwd", searchView.getQuery().toString());
                fragment.setArguments(args);

                fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                // Returning false tells the SearchView the listener did not fully handle the
                // submit, so its default submit behaviour still runs.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing is ignored; only a submitted query starts a search.
                return false;
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing returns to the activity that launched this one, where a new location can be
        // chosen.
        if (item.getItemId() == R.id.action_set_loc) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_post_new) {
            // Does the same as the floating button, except that the toolbar title is not changed.
            Fragment fragment = new PostAdFragment();
            FragmentManager fm = getFragmentManager();
            Bundle args = new Bundle();
            args.putString("subdomain", subdomain);
            fragment.setArguments(args);

            fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

            return true;
        }
        if (item.getItemId() == R.id.action_privacy) {
            // Each link item hands a fixed web address to whatever app handles ACTION_VIEW, and
            // this activity stays underneath.
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.setData(Uri.parse("https://www.listings.example/PrivacyPolicy.php"));
            startActivity(browse);
            return true;
        }
        if (item.getItemId() == R.id.action_website) {
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.setData(Uri.parse("https://www.listings.example"));
            startActivity(browse);
            return true;
        }
        if (item.getItemId() == R.id.action_other_apps) {
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.setData(Uri.parse("https://ply.gl/d/0000000000000000000"));
            startActivity(browse);
            return true;
        }
        if (item.getItemId() == R.id.action_fb) {
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.setData(Uri.parse("https://www.facebook.com/examplestudio/"));
            startActivity(browse);
            return true;
        }
        if (item.getItemId() == R.id.action_tw) {
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.setData(Uri.parse("https://twitter.com/ExampleStudio"));
            startActivity(browse);
            return true;
        }
        if (item.getItemId() == R.id.action_yt) {
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.setData(Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"));
            startActivity(browse);
            return true;
        }
        if (item.getItemId() == R.id.action_share_app) {
            // Shares a fixed plain-text message through any app that accepts ACTION_SEND, then
            // logs a "share_app" analytics event with no parameters.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out this cool app: https://ply.gl/com.examplestudio.listings");
            shareIntent.setType("text/plain");
            startActivity(shareIntent);

            // send analytics events
            analytics.logEvent("share_app", null);
            return true;
        }

        // Ids not matched above, such as the drawer toggle's home button, fall back to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each drawer entry to a category list, identified by a category id and a title string,
     * or to the My Ads list. The drawer is closed whichever entry was tapped.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Stays null when the id matches no branch, and then no screen is swapped in.
        Fragment fragment = null;
        // Stays null for branches that leave the commit to the shared step at the end.
        FragmentTransaction transaction = null;
        //note: there is no home. Local community is the home

        if (id == R.id.local_community) {
            // This branch commits its own transaction, so the shared commit at the end skips it.
            fragment = new CategoryListFragment();
            Bundle args = new Bundle();
            args.putString("cat_id", "1");
            args.putString("subdomain", subdomain);
            args.putString("title", getString(R.string.local_community));

            fragment.setArguments(args);
            transaction = getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment);
            transaction.addToBackStack(null).commit();
        }
        else if (id == R.id.services) {
            // Like the entries below, this only prepares the fragment, which is committed after
            // the drawer closes.
            fragment = new CategoryListFragment();
            Bundle args = new Bundle();
            args.putString("cat_id", "14");
            args.putString("subdomain", subdomain);
            args.putString("title", getString(R.string.services));
            fragment.setArguments(args);
        }
        else if (id == R.id.real_estate) {
            fragment = new CategoryListFragment();
            Bundle args = new Bundle();
            args.putString("cat_id", "40");
            args.putString("subdomain", subdomain);
            args.putString("title", getString(R.string.real_estate));
            fragment.setArguments(args);
        }
        else if (id == R.id.for_sale) {
            fragment = new CategoryListFragment();
            Bundle args = new Bundle();
            args.putString("subdomain", subdomain);
            args.putString("cat_id", "50");
            args.putString("title", getString(R.string.for_sale));
            fragment.setArguments(args);
        }
        else if (id == R.id.jobs) {
            fragment = new CategoryListFragment();
            Bundle args = new Bundle();
            args.putString("subdomain", subdomain);
            args.putString("cat_id", "91");
            args.putString("title", getString(R.string.jobs));
            fragment.setArguments(args);
        }
        else if (id == R.id.temp_jobs) {
            fragment = new CategoryListFragment();
            Bundle args = new Bundle();
            args.putString("subdomain", subdomain);
            args.putString("cat_id", "125");
            args.putString("title", getString(R.string.temp_jobs));
            fragment.setArguments(args);
        }
        else if (id == R.id.nav_myads) {
            // My Ads gets the list fragment that handles the user's own ads, and it is committed
            // here so it can carry a tag.
            fragment = new AdsListFragment2();
            FragmentManager fm = getFragmentManager();
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.my_ads));
            args.putString("subdomain", subdomain);
            fragment.setArguments(args);

            // The tag lets onAdSelected find this list after a delete and remove the row from the
            // view.
            transaction = fm.beginTransaction().replace(R.id.content_frame, fragment, "myads_fragment");
            transaction.addToBackStack(null).commit();
        }
        // The drawer is closed before the new screen is committed, so the closing slide is not
        // held up by the swap.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Branches that committed their own transaction are not committed a second time.
        if (fragment != null && transaction == null)
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        // Returning true tells the NavigationView the tap was handled, so it marks the tapped item
        // as selected.
        return true;
    }
}
