package com.melrirel.globifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAdsTest {

    static void choose(CityActivity activity, String title, int choice) {
        Robo.tap(activity, title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Robo.frames(activity);
    }

    @Test
    public void myAdsListsTheSavedAdsAndOffersViewDeleteAndCancel() {
        CityActivity activity = Robo.city("egypt").get();
        CityActivityTest.drawer(activity, R.id.nav_myads);
        Robo.loaded();
        assertEquals(Robo.string(R.string.no_ads_found), Robo.snackbar(activity));

        SQLiteDatabase db = activity.openOrCreateDatabase("globo_ads.db", Activity.MODE_PRIVATE, null);
        db.execSQL("INSERT INTO myad (id, title, subdomain) VALUES (1001, 'Toyota Corolla 2015', 'egypt'),"
                + " (2001, 'Peugeot 208', 'france'), (1003, 'Mountain bike', 'egypt')");
        CityActivityTest.drawer(activity, R.id.nav_myads);
        Robo.loaded();
        assertEquals(Robo.string(R.string.my_ads), activity.getTitle().toString());
        assertEquals(List.of("Peugeot 208", "Mountain bike", "Toyota Corolla 2015"), Robo.rows(activity));

        choose(activity, "Mountain bike", 2);
        assertEquals(List.of("Peugeot 208", "Mountain bike", "Toyota Corolla 2015"), Robo.rows(activity));
        choose(activity, "Mountain bike", 1);
        assertEquals(List.of("Peugeot 208", "Toyota Corolla 2015"), Robo.rows(activity));
        Cursor left = db.rawQuery("SELECT id FROM myad ORDER BY id", null);
        assertEquals(2, left.getCount());
        left.moveToFirst();
        assertEquals(1001, left.getInt(0));
        left.close();
        db.close();

        choose(activity, "Peugeot 208", 0);
        Robo.loaded();
        assertEquals("Peugeot 208", AdTest.text(activity, R.id.ad_title));
        assertEquals("auto@mail.example", AdTest.text(activity, R.id.user_email));

        ActivityController<CityActivity> gone = Robo.city("egypt");
        Robo.heldLoads(() -> {
            CityActivityTest.drawer(gone.get(), R.id.nav_myads);
            gone.pause().stop().destroy();
        });
        assertNull(Robo.snackbar(gone.get()));
    }
}
