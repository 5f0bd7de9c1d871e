/*
 * Robolectric tests that drive CityActivity and MapsActivity through an ad's detail screen, the
 * post-ad form and the map point picker. Each result is checked on screen and also by calling the
 * listings server directly over HTTPS through server(). Small helpers read and fill views, reach
 * an ad from the For Sale drawer, scan started intents for a permission request and send synthetic
 * taps. MediaRows is registered under the MediaStore authority so that a picked image id resolves
 * to a file path. Ads created by one test are found again by the id or keyword that test used, not
 * by their position in the server's data.
 */
package com.melrirel.globifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /** The device's MediaStore: a row of _data (a file path) for each image id. */
    public static class MediaRows extends ContentProvider {
        /**
         * Keyed by the image id as a string and mapped to a file path. The posting test fills it
         * before each pick, and nothing here clears it.
         */
        static final Map<String, String> paths = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the caller passes, but each row holds
            // one value, so only a single-column projection such as _data lines up.
            MatrixCursor rows = new MatrixCursor(projection);
            // Only the first selection argument is read, taken as the image id. An unknown id
            // gives an empty cursor rather than null.
            if (paths.containsKey(args[0])) {
                rows.addRow(new Object[]{paths.get(args[0])});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the JPEG type, whatever its id.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns null, and delete and update report zero rows
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Bypasses the app entirely. The subdomain becomes the host prefix, and the query is appended
     * to api.php without escaping, so callers pass an already encoded query such as cmd=gad&aid=7.
     * The whole body is read as UTF-8 and must be a JSON object, or the JSONObject constructor
     * throws.
     */
    static JSONObject server(String subdomain, String query) throws Exception {
        try (InputStream in = new URL("https://" + subdomain + ".listings.example/api.php?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String text(Activity activity, int id) {
        // The id must name a TextView, an EditText included, in the activity's current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Opens the For Sale drawer item, then calls Robo.tap with the category label and then with
     * the ad title, calling Robo.loaded after each tap. The category must be under For Sale, and
     * the title must be one of its ads.
     */
    static void openAd(CityActivity activity, String category, String title) {
        CityActivityTest.drawer(activity, R.id.for_sale);
        Robo.tap(activity, category);
        Robo.loaded();
        Robo.tap(activity, title);
        Robo.loaded();
        Robo.frames(activity);
    }

    /** The permission that the screen asked the user for, or null. */
    static String permissionAsked(Activity activity) {
        // Calls Robo.started until it returns null and skips every intent whose action is not the
        // permission request. Only the first requested permission name is returned.
        for (Intent started = Robo.started(activity); started != null; started = Robo.started(activity)) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                // These action and extra names are the platform's keys for the intent that a
                // runtime permission request starts.
                return started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0];
            }
        }
        return null;
    }

    static Intent mapOfCairo() {
        // The coordinates are passed as string extras, not doubles. The map tests then look for
        // them as lat/lng (30.0444,31.2357) in the map's text.
        return new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("latitude", "30.0444").putExtra("longitude", "31.2357");
    }

    /** Taps the map's view at this point of it. */
    static void tap(View view, float x, float y) {
        // Down and up use the same point and are 50 ms apart, well under the platform's long-press
        // timeout, so the pair reads as a tap. No ACTION_MOVE is sent. x and y are relative to the
        // view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void anAdShowsItsTextImagesShareLinkAndLocation() {
        CityActivity activity = Robo.city("egypt").get();
        openAd(activity, "Cars", "Toyota Corolla 2015");
        assertEquals("Toyota Corolla 2015", text(activity, R.id.ad_title));
        assertEquals("Well kept, one owner, 90000 km.", text(activity, R.id.ad_content));
        assertEquals("cars@mail.example", text(activity, R.id.user_email));
        // Only the first two slots must be visible and hold a drawable, while slots three and four
        // stay hidden and empty, so this ad shows exactly two images.
        int[] images = {R.id.img1, R.id.img2, R.id.img3, R.id.img4};
        for (int i = 0; i < images.length; i++) {
            ImageView image = activity.findViewById(images[i]);
            assertEquals(i < 2, image.getVisibility() == View.VISIBLE);
            assertEquals(i < 2, image.getDrawable() != null);
        }

        Robo.click(activity, R.id.btnShareLink);
        Intent share = Robo.started(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the ad's page on the city's subdomain, ending in the ad's id.
        assertEquals("https://egypt.listings.example/a1001", share.getStringExtra(Intent.EXTRA_TEXT));

        Robo.click(activity, R.id.view_location);
        // While no app handles a geo VIEW intent, the click starts nothing and shows gmaps_error
        // instead.
        assertNull(Robo.started(activity));
        assertEquals(Robo.string(R.string.gmaps_error), Robo.snackbar(activity));
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // Adding an activity with a geo VIEW filter to the package manager lets the same click
        // resolve, so the second click must start the map intent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
        Robo.click(activity, R.id.view_location);
        // The ad's point appears twice in the URI, once as the position and once as the q query.
        assertEquals("geo:30.05,31.24?q=30.05,31.24", Robo.started(activity).getDataString());
    }

    @Test
    public void anAdWithoutAPointHidesViewLocationAndAnUnknownAdShowsTheError() {
        CityActivity activity = Robo.city("egypt").get();
        openAd(activity, "Cars", "Hyundai Elantra 2018");
        assertEquals("Hyundai Elantra 2018", text(activity, R.id.ad_title));
        // An ad without a point removes view_location from the layout (GONE, not just INVISIBLE).
        assertEquals(View.GONE, activity.findViewById(R.id.view_location).getVisibility());

        // An id the server does not know goes through the same onAdSelected path as a tapped row
        // and must end in error_loading_ad.
        activity.onAdSelected(new com.melrirel.globifieds.items.AdRepository.AdItem("9999", "", "", ""));
        Robo.loaded();
        assertEquals(Robo.string(R.string.error_loading_ad), Robo.snackbar(activity));

        // A second activity starts the same failing load inside Robo.heldLoads and is destroyed
        // there. Once the block returns, it must show no snackbar.
        ActivityController<CityActivity> left = Robo.city("egypt");
        Robo.heldLoads(() -> {
            left.get().onAdSelected(new com.melrirel.globifieds.items.AdRepository.AdItem("9999", "", "", ""));
            Robo.frames(left.get());
            left.pause().stop().destroy();
        });
        assertNull(Robo.snackbar(left.get()));
    }

    @Test
    public void postingSendsEveryPartAndKeepsTheAdOnTheDevice() throws Exception {
        // Both permissions are granted up front, so the image buttons and the location button open
        // their pickers instead of stopping at a permission request, as they do in the next test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries for a picked
        // image to MediaRows.
        Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY);
        CityActivity activity = Robo.city("egypt").get();
        Robo.click(activity, R.id.fab);
        Robo.frames(activity);
        type(activity, R.id.txtTitle, "Blue bicycle");
        type(activity, R.id.txtBody, "Light city bike");
        type(activity, R.id.txtEmail, "rider@mail.example");
        Spinner categories = activity.findViewById(R.id.cat_spinner);
        // Spinner entries are matched by their toString: the For Sale label joined to the
        // sub-category with ::.
        categories.setSelection(MainActivityTest.items(categories.getAdapter()).indexOf(Robo.string(R.string.for_sale) + "::Bikes"));
        Robo.frames(activity);

        int[] buttons = {R.id.btnImg1, R.id.btnImg2, R.id.btnImg3, R.id.btnImg4};
        for (int i = 0; i < buttons.length; i++) {
            // Ids run from 40 to 43. Even slots get bike.jpg and odd slots car_side.jpg, with
            // paths relative to the working directory, because the same string is opened with
            // FileInputStream below.
            MediaRows.paths.put(String.valueOf(40 + i), "stubs/server/usrimgs/" + (i % 2 == 0 ? "bike.jpg" : "car_side.jpg"));
            Robo.click(activity, buttons[i]);
            IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            // A gallery app answers with a plain MediaStore URI, the system picker with a document URI.
            Uri picked = i == 1 ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 40 + i)
                    : DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + (40 + i));
            // The resolver shadow returns this file's bytes when the picked URI is opened as a
            // stream, and MediaRows returns the same path as _data.
            shadowOf(activity.getContentResolver()).registerInputStream(picked,
                    new java.io.FileInputStream(MediaRows.paths.get(String.valueOf(40 + i))));
            // The result goes back against the chooser's own intent, so the form handles it as the
            // answer to that request.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }

        // cbxLocation is ticked before btnSelectLocation is clicked. The button's next started
        // activity for a result is the map request read below.
        Robo.click(activity, R.id.cbxLocation);
        Robo.click(activity, R.id.btnSelectLocation);
        IntentForResult mapRequest = shadowOf(activity).getNextStartedActivityForResult();
        // The form's own request intent starts a real MapsActivity, so the point comes from a tap
        // rather than a fixed value.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, mapRequest.intent).setup().get();
        Robo.frames(map);
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Taps the centre of the map view.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        Robo.click(map, R.id.btnConfirm);
        // The map's result code and intent are delivered to the form just as they were set when
        // Confirm was clicked.
        shadowOf(activity).receiveResult(mapRequest.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        LatLng point = shadowOf(map).getResultIntent().getParcelableExtra("picked_point");
        // tvLatLong joins latitude and longitude with a comma, using Double's own string form.
        assertEquals(point.latitude + "," + point.longitude, text(activity, R.id.tvLatLong));

        Robo.click(activity, R.id.btnSubmit);
        Robo.loaded();
        assertEquals(Robo.string(R.string.ad_posted_successfully), Robo.snackbar(activity));
        // A successful post clears the form, which is checked here through the title field.
        assertEquals("", text(activity, R.id.txtTitle));
        SQLiteDatabase db = activity.openOrCreateDatabase("globo_ads.db", Activity.MODE_PRIVATE, null);
        // moveToFirst proves at least one row was saved. Its id is the server's id, which the
        // queries below use.
        Cursor saved = db.rawQuery("SELECT id, title, subdomain FROM myad", null);
        assertTrue(saved.moveToFirst());
        String id = saved.getString(0);
        assertEquals("Blue bicycle", saved.getString(1));
        assertEquals("egypt", saved.getString(2));
        saved.close();
        db.close();

        // The listing query for ct=52 must contain the new ad as an id and title pair in exactly
        // this JSON form.
        assertTrue(server("egypt", "cmd=gca&ct=52").toString().contains("{\"id\":\"" + id + "\",\"title\":\"Blue bicycle\"}"));
        // gad returns the stored ad. Its lat and lng must equal the picked point to within 1e-9.
        JSONObject ad = server("egypt", "cmd=gad&aid=" + id).getJSONArray("ad").getJSONObject(0);
        assertEquals("rider@mail.example", ad.getString("email"));
        assertEquals(point.latitude, ad.getDouble("lat"), 1e-9);
        assertEquals(point.longitude, ad.getDouble("lng"), 1e-9);
        // gai must list all four uploads. The fourth is then fetched from usrimgs by its file_path
        // and must begin with the JPEG start bytes 0xFF 0xD8.
        org.json.JSONArray files = server("egypt", "cmd=gai&aid=" + id).getJSONArray("images");
        assertEquals(4, files.length());
        try (InputStream image = new URL("https://egypt.listings.example/usrimgs/" + files.getJSONObject(3).getString("file_path")).openStream()) {
            byte[] jpeg = image.readAllBytes();
            assertTrue((jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        }
    }

    @Test
    public void postingChecksTheFieldsAndKeepsTheFormWhenItFails() throws Exception {
        CityActivity activity = Robo.city("egypt").get();
        Robo.click(activity, R.id.fab);
        // Without READ_EXTERNAL_STORAGE granted, an image button asks for that permission instead
        // of opening the picker.
        Robo.click(activity, R.id.btnImg2);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, permissionAsked(activity));
        type(activity, R.id.txtBody, "Wooden table");
        type(activity, R.id.txtEmail, "tables@mail.example");
        // The title is still empty, so the post is refused.
        Robo.click(activity, R.id.btnSubmit);
        assertEquals(Robo.string(R.string.please_fill_all_fields), Robo.snackbar(activity));
        type(activity, R.id.txtTitle, "Table");
        // An address without an @ gets the same please_fill_all_fields message as an empty field.
        type(activity, R.id.txtEmail, "tables at mail");
        Robo.click(activity, R.id.btnSubmit);
        assertEquals(Robo.string(R.string.please_fill_all_fields), Robo.snackbar(activity));
        // Neither refused attempt opens a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        type(activity, R.id.txtEmail, "tables@mail.example");
        Robo.click(activity, R.id.btnSubmit);
        Robo.loaded();
        assertEquals(Robo.string(R.string.ad_posted_successfully), Robo.snackbar(activity));
        // The ad is found through the keyword search, and the first match is taken as the ad just
        // posted.
        JSONObject ads = server("egypt", "cmd=sa&kwd=wooden");
        String id = ads.getJSONArray("ads").getJSONObject(0).getString("id");
        JSONObject ad = server("egypt", "cmd=gad&aid=" + id).getJSONArray("ad").getJSONObject(0);
        // With no point picked, lat comes back as an empty string rather than 0, and no images are
        // stored.
        assertEquals("", ad.getString("lat"));
        assertEquals(0, server("egypt", "cmd=gai&aid=" + id).getJSONArray("images").length());

        // Neither an unreachable server nor one that refuses a city it does not know posts the ad.
        CityActivity away = Robo.city("nowhere").get();
        CityActivity gone = Robo.city("egypt").get();
        gone.locId = "999";
        // Each failure must show error_posting_ad and keep the typed title in the form.
        for (CityActivity failing : new CityActivity[]{away, gone}) {
            Robo.click(failing, R.id.fab);
            type(failing, R.id.txtTitle, "Chair");
            type(failing, R.id.txtBody, "Oak chair");
            type(failing, R.id.txtEmail, "chairs@mail.example");
            Robo.click(failing, R.id.btnSubmit);
            Robo.loaded();
            assertEquals(Robo.string(R.string.error_posting_ad), Robo.snackbar(failing));
            assertEquals("Chair", text(failing, R.id.txtTitle));
        }
        // myad still holds only the wooden-table ad, so neither failed post saved anything on the
        // device.
        SQLiteDatabase db = gone.openOrCreateDatabase("globo_ads.db", Activity.MODE_PRIVATE, null);
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "myad"));
        db.close();
    }

    @Test
    public void theMapMarksTheGivenPointAndATapMovesIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, mapOfCairo()).setup().get();
        Robo.frames(map);
        // The map fragment's view is cast to TextView, so the test reads the map's marker and
        // state from its text.
        TextView mapView = (TextView) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(mapView.getText().toString().contains(Robo.string(R.string.selected_location) + ": lat/lng: (30.0444,31.2357)"));

        // The tap is 100 pixels right of centre, so latitude must stay 30.0444 while longitude
        // grows.
        tap(mapView, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f);
        Robo.click(map, R.id.btnConfirm);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        LatLng point = shadowOf(map).getResultIntent().getParcelableExtra("picked_point");
        assertEquals(30.0444, point.latitude, 1e-9);
        assertTrue(point.longitude > 31.2357);
        // The view's text must show the moved point in LatLng's toString form.
        assertTrue(mapView.getText().toString().contains(point.toString()));
        // Confirm sets RESULT_OK with picked_point and finishes the map.
        assertTrue(map.isFinishing());
    }

    @Test
    public void withoutLocationPermissionTheMapAsksAndAGrantShowsItButADenialClosesIt() {
        // The activity is set up before the grant, so it starts without the permission. The grant
        // is then reported through onRequestPermissionsResult with request code 1.
        ActivityController<MapsActivity> granted = Robolectric.buildActivity(MapsActivity.class, mapOfCairo()).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        granted.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Robo.frames(granted.get());
        TextView mapView = (TextView) granted.get().getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(mapView.getText().toString().contains(Robo.string(R.string.selected_location) + ": lat/lng: (30.0444,31.2357)"));
        // The permission is denied again so that the next map has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, mapOfCairo()).setup().get();
        assertNotNull(shadowOf(map).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // A denial shows access_location_permissions_required and finishes the map.
        map.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(Robo.string(R.string.access_location_permissions_required), Robo.snackbar(map));
        assertTrue(map.isFinishing());
    }
}
