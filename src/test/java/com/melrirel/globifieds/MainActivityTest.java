package com.melrirel.globifieds;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    @Test
    public void launcherOpensTheLocationPickerWithTheServersCountries() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(MainActivity.class), launch).setup().get();
        Robo.loaded();
        AutoCompleteTextView countries = activity.findViewById(R.id.country_list);
        assertEquals(List.of("Egypt", "France"), items(countries.getAdapter()));
    }
}
