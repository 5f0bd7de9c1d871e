/*
 * Robolectric tests of CityActivity's navigation drawer, sub-category lists, search, back handling
 * and toolbar menu. Helpers read the expected labels from string array resources, run a drawer
 * item and assert that the drawer closed, and fetch the toolbar menu. Screen lists are compared
 * with Robo.rows, and failed or empty loads with Robo.snackbar.
 */
package com.melrirel.globifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {

    /**
     * Each array entry is split on ; and its second field is kept, so a;b yields b. An entry
     * without ; throws ArrayIndexOutOfBoundsException.
     */
    static List<String> labels(CityActivity activity, int array) {
        List<String> labels = new ArrayList<>();
        for (String item : activity.getResources().getStringArray(array)) {
            labels.add(item.split(";")[1]);
        }
        return labels;
    }

    /**
     * Opens the drawer and runs the item's menu action, calling Robo.frames after each step. The
     * drawer must have closed by the end.
     */
    static void drawer(CityActivity activity, int item) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        Robo.frames(activity);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        Robo.frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    static Menu menu(CityActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void theDrawerShowsEachTopCategorysSubCategories() {
        CityActivity activity = Robo.city("egypt").get();
        // At start the Local Community labels are listed, and the header names Cairo for the egypt
        // city.
        assertEquals(labels(activity, R.array.Local_Community), Robo.rows(activity));
        assertEquals(Robo.string(R.string.local_community), activity.getTitle().toString());
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertEquals("Globifieds - Cairo", ((TextView) navigation.getHeaderView(0).findViewById(R.id.header_text)).getText());

        int[][] items = {{R.id.services, R.array.Services, R.string.services},
                {R.id.real_estate, R.array.Real_Estate, R.string.real_estate},
                {R.id.for_sale, R.array.For_Sale, R.string.for_sale}, {R.id.jobs, R.array.Jobs, R.string.jobs},
                {R.id.temp_jobs, R.array.Temp_Jobs, R.string.temp_jobs},
                {R.id.local_community, R.array.Local_Community, R.string.local_community}};
        // Each item must show its category's labels and title and pass the city's subdomain to the
        // new content fragment. Each one also adds a back stack entry, so the six items leave six
        // entries.
        for (int[] item : items) {
            drawer(activity, item[0]);
            assertEquals(labels(activity, item[1]), Robo.rows(activity));
            assertEquals(Robo.string(item[2]), activity.getTitle().toString());
            assertEquals("egypt", activity.getFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("subdomain"));
        }
        assertEquals(items.length, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeItLeaves() {
        CityActivity activity = Robo.city("egypt").get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        Robo.frames(activity);
        // The first back press only closes the open drawer. The second one finishes the activity.
        activity.onBackPressed();
        Robo.frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSubCategoryListsItsAdsOfTheCitysSubdomain() {
        CityActivity activity = Robo.city("egypt").get();
        drawer(activity, R.id.for_sale);
        Robo.tap(activity, "Cars");
        Robo.loaded();
        // The Cars list holds exactly these two titles, in this order.
        assertEquals(List.of("Toyota Corolla 2015", "Hyundai Elantra 2018"), Robo.rows(activity));
        assertEquals("Cars", activity.getTitle().toString());

        drawer(activity, R.id.for_sale);
        Robo.tap(activity, "Phones");
        Robo.loaded();
        // A sub-category with no ads shows no_ads_found instead of a list.
        assertEquals(Robo.string(R.string.no_ads_found), Robo.snackbar(activity));
    }

    @Test
    public void aFailedLoadOfAdsShowsTheErrorUnlessTheScreenHasGone() {
        CityActivity activity = Robo.city("nowhere").get();
        Robo.tap(activity, "Events");
        Robo.loaded();
        // Loading Events for the nowhere city fails and shows error_loading_ads.
        assertEquals(Robo.string(R.string.error_loading_ads), Robo.snackbar(activity));

        // The second screen is destroyed inside Robo.heldLoads, right after its tap, so the failed
        // load must leave it without a snackbar.
        ActivityController<CityActivity> left = Robo.city("nowhere");
        Robo.heldLoads(() -> {
            Robo.tap(left.get(), "Events");
            left.pause().stop().destroy();
        });
        assertNull(Robo.snackbar(left.get()));
    }

    @Test
    public void searchListsTheMatchingAdsOfTheCitysSubdomain() {
        CityActivity activity = Robo.city("france").get();
        Robo.frames(activity);
        SearchView search = (SearchView) menu(activity).findItem(R.id.action_search).getActionView();
        search.setQuery("voiture", true);
        Robo.loaded();
        assertEquals(List.of("Peugeot 208"), Robo.rows(activity));

        // A two-word query must give the same single ad as the one-word query.
        search.setQuery("petite voiture", true);
        Robo.loaded();
        assertEquals(List.of("Peugeot 208"), Robo.rows(activity));
    }

    @Test
    public void menuLinksOpenTheirPages() {
        CityActivity activity = Robo.city("egypt").get();
        Robo.frames(activity);
        Object[][] links = {{R.id.action_privacy, "https://www.listings.example/PrivacyPolicy.php"},
                {R.id.action_website, "https://www.listings.example"},
                {R.id.action_other_apps, "https://ply.gl/d/0000000000000000000"},
                {R.id.action_fb, "https://www.facebook.com/examplestudio/"},
                {R.id.action_tw, "https://twitter.com/ExampleStudio"},
                {R.id.action_yt, "https://www.youtube.com/channel/UC0000000000000000000000"}};
        for (Object[] link : links) {
            // Each link item must report that it was handled and start a VIEW intent for its page.
            assertTrue(menu(activity).performIdentifierAction((Integer) link[0], 0));
            Intent browse = Robo.started(activity);
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(link[1], browse.getDataString());
        }

        // Sharing the app sends a text intent and must log a share_app event.
        menu(activity).performIdentifierAction(R.id.action_share_app, 0);
        Intent share = Robo.started(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey check out this cool app"));
        assertTrue(Robo.logged("share_app"));

        // post_new must place a PostAdFragment in content_frame, and set_loc must finish the city
        // screen.
        menu(activity).performIdentifierAction(R.id.action_post_new, 0);
        Robo.frames(activity);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PostAdFragment);

        menu(activity).performIdentifierAction(R.id.action_set_loc, 0);
        assertTrue(activity.isFinishing());
    }
}
