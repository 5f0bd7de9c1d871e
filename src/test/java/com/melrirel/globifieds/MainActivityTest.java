/*
 * Robolectric tests of MainActivity, the country and city picker, started through the manifest's
 * launcher entry and served by the listings server. They check the country-then-city dropdowns and
 * the go button's checks. They also check the CityActivity intent and its extras, and how the
 * def_loc_ preferences are written, reset and used to skip the picker.
 */
package com.melrirel.globifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Lists items in adapter order by toString, so an empty adapter gives an empty list.
     */
    static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /** Launches the app as Android does, through the manifest's launcher activity. */
    static ActivityController<? extends MainActivity> launch() throws Exception {
        // Resolving the launcher intent finds whichever activity the manifest marks as launcher.
        // It must be MainActivity or a subclass, or asSubclass throws ClassCastException.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(MainActivity.class), launch).setup();
    }

    /** Picks a name from the dropdown as a user's tap does. */
    static void pick(AutoCompleteTextView view, String name) {
        // A name that is not in the adapter gives position -1.
        int position = items(view.getAdapter()).indexOf(name);
        ListView dropdown = new ListView(view.getContext());
        dropdown.setAdapter(view.getAdapter());
        // Passing false to setText stops the dropdown from filtering. The listener then receives a
        // separate ListView backed by the same adapter, so it can read the item at that position.
        view.setText(name, false);
        view.getOnItemClickListener().onItemClick(dropdown, null, position, position);
        Robo.loaded();
    }

    static SharedPreferences preferences() {
        // The preferences file and the stored id key share the name def_loc_id.
        return RuntimeEnvironment.getApplication().getSharedPreferences("def_loc_id", Context.MODE_PRIVATE);
    }

    @Test
    public void pickingACountryLoadsItsCities() throws Exception {
        MainActivity activity = launch().get();
        Robo.loaded();
        AutoCompleteTextView countries = activity.findViewById(R.id.country_list);
        assertEquals(List.of("Egypt", "France"), items(countries.getAdapter()));

        pick(countries, "France");
        AutoCompleteTextView cities = activity.findViewById(R.id.city_list);
        // Picking France loads its cities into the city adapter.
        assertEquals(List.of("Paris", "Lyon"), items(cities.getAdapter()));
    }

    @Test
    public void aNameOutsideTheCountryListShowsAToast() throws Exception {
        MainActivity activity = launch().get();
        Robo.loaded();
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, List.of("Atlantis")));
        // onItemClick is called directly with a list holding a name that is not a country, and it
        // must show the toast.
        activity.onItemClick(list, null, 0, 0);
        assertEquals(Robo.string(R.string.country_name_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndClosesTheDialog() throws Exception {
        // The server is brought back in finally, so later tests reach it even if an assertion
        // fails.
        Robo.server(false);
        try {
            MainActivity activity = launch().get();
            Robo.loaded();
            assertEquals(Robo.string(R.string.error_loading_location_data), Robo.snackbar(activity));
        } finally {
            Robo.server(true);
        }
    }

    @Test
    public void goOpensTheCityAndStoresItAsDefaultOnlyWhenChecked() throws Exception {
        MainActivity activity = launch().get();
        Robo.loaded();
        Robo.click(activity, R.id.btnGo);
        // Go with no country picked only shows pls_select_country and starts nothing.
        assertEquals(Robo.string(R.string.pls_select_country), Robo.snackbar(activity));
        assertNull(Robo.started(activity));

        pick(activity.findViewById(R.id.country_list), "France");
        AutoCompleteTextView cities = activity.findViewById(R.id.city_list);
        cities.setText("Atlantis");
        // A city name that is not in France's list starts nothing.
        Robo.click(activity, R.id.btnGo);
        assertNull(Robo.started(activity));

        cities.setText("Lyon");
        ((CheckBox) activity.findViewById(R.id.cbxDefault)).setChecked(true);
        Robo.click(activity, R.id.btnGo);
        // With the box checked, the chosen city opens and is stored as the default. The intent
        // carries the id, name, subdomain and lat,long, all as strings.
        Intent city = Robo.started(activity);
        assertEquals(CityActivity.class.getName(), city.getComponent().getClassName());
        assertEquals("202", city.getStringExtra("loc_id"));
        assertEquals("Lyon", city.getStringExtra("loc_name"));
        assertEquals("france", city.getStringExtra("loc_subdomain"));
        assertEquals("45.764,4.8357", city.getStringExtra("loc_latlong"));
        assertEquals("202", preferences().getString("def_loc_id", null));
        assertEquals("45.764,4.8357", preferences().getString("def_loc_latlong", null));
        assertTrue(Robo.logged("change_city"));

        ((CheckBox) activity.findViewById(R.id.cbxDefault)).setChecked(false);
        Robo.click(activity, R.id.btnGo);
        // Unchecked, the city still opens, but the stored default resets to id 0, name Default,
        // subdomain www and 0.0,0.0.
        assertEquals("202", Robo.started(activity).getStringExtra("loc_id"));
        assertEquals("0", preferences().getString("def_loc_id", null));
        assertEquals("Default", preferences().getString("def_loc_name", null));
        assertEquals("www", preferences().getString("def_loc_subdomain", null));
        assertEquals("0.0,0.0", preferences().getString("def_loc_latlong", null));
    }

    @Test
    public void aStoredDefaultOpensTheCityAtOnceAndComingBackShowsThePicker() throws Exception {
        // commit writes synchronously, so the launch below already sees the stored default.
        preferences().edit().putString("def_loc_id", "101").putString("def_loc_name", "Cairo")
                .putString("def_loc_subdomain", "egypt").putString("def_loc_latlong", "30.0444,31.2357").commit();
        ActivityController<? extends MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // A stored default starts CityActivity at once, without a pick.
        Intent city = Robo.started(activity);
        assertEquals(CityActivity.class.getName(), city.getComponent().getClassName());
        assertEquals("Cairo", city.getStringExtra("loc_name"));
        assertEquals("egypt", city.getStringExtra("loc_subdomain"));
        assertEquals("30.0444,31.2357", city.getStringExtra("loc_latlong"));

        // Coming back through restart shows the picker again. A new pick must open Alexandria
        // while MainActivity stays open.
        controller.pause().stop().restart().start().resume();
        Robo.loaded();
        pick(activity.findViewById(R.id.country_list), "Egypt");
        ((AutoCompleteTextView) activity.findViewById(R.id.city_list)).setText("Alexandria");
        Robo.click(activity, R.id.btnGo);
        assertEquals("102", Robo.started(activity).getStringExtra("loc_id"));
        assertFalse(activity.isFinishing());
    }
}
