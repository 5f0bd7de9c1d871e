/*
 * Start screen where the user picks a country and then a city, or which goes straight to
 * CityActivity when a default city was saved in SharedPreferences. LocationDataLoader fetches the
 * country list into parallel lists. Picking a country in onItemClick creates fresh city lists and
 * loads that country's cities into them. The Go button finds the typed city in those lists by
 * index, saves or resets the default and opens CityActivity with id, name, subdomain and
 * coordinates extras. onRestart rebuilds the whole screen when the user comes back.
 */
package com.melrirel.globifieds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared by every loader run; each onPreExecute replaces it and each onPostExecute closes it.
     */
    protected ProgressDialog progressDialog;

    /**
     * Parallel lists: position i of countryNames, countryIds and countrySubdomains describes the
     * same country, and only LocationDataLoader appends to them.
     */
    public List<String> countryNames;
    public List<Integer> countryIds;
    public List<String> countrySubdomains;
    /**
     * City lists, parallel by index like the country ones; null until a country is first picked,
     * which the Go handler checks.
     */
    public List<String> cityNames;
    public List<Integer> cityIds;
    public List<String> cityCoordinates;

    /**
     * Index into the country lists, set in onItemClick; the Go handler uses it to take the
     * subdomain of the chosen city's country.
     */
    public int selectedCountryIndex;

    public AutoCompleteTextView countryList;
    public AutoCompleteTextView cityList;

    protected FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize mobile ads
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        //Get saved default location
        SharedPreferences sp = getSharedPreferences("def_loc_id", Context.MODE_PRIVATE);
        // The id "0" means no default city is saved, and it is also what the "don't save" branch
        // writes back.
        String defaultCityID = sp.getString("def_loc_id","0");
        String defaultCityName = sp.getString("def_loc_name","Default");
        String defaultCitySubdomain = sp.getString("def_loc_subdomain","www");
        String defaultCityCoordinates = sp.getString("def_loc_latlong","0.0,0.0");

        //Get instance to firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);

        // A saved default skips the picker, and no layout is set on this path; the activity stays
        // under CityActivity, so coming back reaches onRestart, which builds the screen.
        if(!defaultCityID.equals("0")){
            Intent start = new Intent(MainActivity.this,CityActivity.class);
            start.putExtra("loc_id",defaultCityID);
            start.putExtra("loc_name",defaultCityName);
            start.putExtra("loc_subdomain",defaultCitySubdomain);
            start.putExtra("loc_latlong",defaultCityCoordinates);
            startActivity(start);
        }
        else {
            setContentView(R.layout.activity_main);
            setTheme(R.style.AppTheme);


            //Load admob banner ads
            AdView adView = this.findViewById(R.id.adView1);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            //Get Countries from web service
            countryNames = new ArrayList<String>();
            // The lists are created before the loader starts and before the adapter wraps
            // countryNames, so the loader and the adapter share the same list objects.
            countryIds = new ArrayList<Integer>();
            countrySubdomains = new ArrayList<String>();


            LocationDataLoader locationDataLoader = new LocationDataLoader(findViewById(android.R.id.content));
            locationDataLoader.execute("cy");

            ArrayAdapter<String> countryListAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,countryNames);
            this.countryList = findViewById(R.id.country_list);
            countryList.setThreshold(0);
            countryList.setAdapter(countryListAdapter);
            // Picking a country from the dropdown calls onItemClick, which starts the city load.
            countryList.setOnItemClickListener(MainActivity.this);

            cityList = findViewById(R.id.country_list);

            // Declared final so the click handler below can read it.
            final CheckBox cbxDefault = findViewById(R.id.cbxDefault);


            Button btnGo = findViewById(R.id.btnGo);
            btnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text must equal a loaded city name exactly; if "Springfield" sits at
                    // index 3 of cityNames, its id and coordinates come from index 3 of cityIds
                    // and cityCoordinates.
                    String selectedCity = cityList.getText().toString();
                    // Empty text, or no country picked yet so cityNames is still null, both give
                    // the prompt snackbar.
                    if(!selectedCity.equals("") && cityNames != null){
                        int selectedCityIndex = cityNames.indexOf(selectedCity);
                        if(selectedCityIndex != -1) {
                            String selectedCityId = cityIds.get(selectedCityIndex).toString();
                            String selectedCitySubdomain = countrySubdomains.get(selectedCountryIndex);
                            String selectedCityCoordinates = cityCoordinates.get(selectedCityIndex);
                            //Is default?
                            SharedPreferences sp = getSharedPreferences("def_loc_id", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // Checked stores this city as the default; unchecked writes the "0"
                            // sentinel values, so the next launch shows the picker again.
                            if(cbxDefault.isChecked()){
                                editor.putString("def_loc_id",selectedCityId);
                                editor.putString("def_loc_name",selectedCity);
                                editor.putString("def_loc_subdomain",selectedCitySubdomain);
                                editor.putString("def_loc_latlong",selectedCityCoordinates);
                            }
                            else{
                                editor.putString("def_loc_id","0");
                                editor.putString("def_loc_name","Default");
                                editor.putString("def_loc_subdomain","www");
                                editor.putString("def_loc_latlong","0.0,0.0");
                            }
                            // commit writes synchronously, so the stored default is in place
                            // before CityActivity starts.
                            editor.commit();

                            //Log city change event
                            firebaseAnalytics.logEvent("change_city", null);

                            Intent cityIntent = new Intent(MainActivity.this,CityActivity.class);
                            cityIntent.putExtra("loc_id",selectedCityId);
                            cityIntent.putExtra("loc_name",selectedCity);
                            cityIntent.putExtra("loc_subdomain",selectedCitySubdomain);
                            cityIntent.putExtra("loc_latlong",selectedCityCoordinates);
                            startActivity(cityIntent);
                        }
                        else{
                            Snackbar.make(findViewById(android.R.id.content), R.string.pls_select_country, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Snackbar.make(findViewById(android.R.id.content), R.string.pls_select_country, Snackbar.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    /**
     * The first argument selects the data: "cy" loads countries, "l" loads the cities of the
     * country id passed as the second argument, "p" and anything else load other lists. Results go
     * straight into the activity's lists, and the result is "Success" or "Error".
     */
    public class LocationDataLoader extends AsyncTask {

        /**
         * The view the error snackbar attaches to.
         */
        private View anchorView;

        public LocationDataLoader(View theTopView) {
            anchorView = theTopView;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            String dataName;
            JSONArray dataArray;
            int i;
            JSONObject item;
            String dataUrl;

            //Check what data to load
            if(objects[0] =="cy")
            {
                // dataName is also the key of the JSON array read from the response.
                dataName = "country";
                dataUrl = "https://www.listings.example/api.php?cmd=gcy";
            }
            else if (objects[0] == "l"){
                dataName = "city";
                // The second argument is the Integer country id, turned into text for the query.
                dataUrl = "https://www.listings.example/api.php?cmd=gl&cy=" + objects[1].toString();
            }
            else if (objects[0] == "p"){
                dataName = "province";
                dataUrl = "https://www.listings.example/api.php?cmd=gp";
            }
            else{
                dataName = "category";
                dataUrl = "https://www.listings.example/api.php?cmd=gct";
            }


            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet getRequest = new HttpGet(dataUrl);
                String data = StreamUtils.readStream(client.execute(getRequest).getEntity().getContent());
                JSONObject json = new JSONObject(data);
                dataArray = json.getJSONArray(dataName);
                // Only "cy" fills the country lists; every other mode appends to the three city
                // lists, which must already exist.
                for (i = 0; i < dataArray.length(); i++) {
                    item = dataArray.getJSONObject(i);
                    if(objects[0] =="cy") {
                        countryNames.add(item.getString("name"));
                        countryIds.add(item.getInt("id"));
                        countrySubdomains.add(item.getString("subdomain"));
                    }
                    else{
                        cityNames.add(item.getString("name"));
                        cityIds.add(item.getInt("id"));
                        // Coordinates are kept as one "lat,lng" string, e.g. "45.5" and "-73.6"
                        // give "45.5,-73.6", the same format as the saved "0.0,0.0" default and
                        // the loc_latlong extra.
                        cityCoordinates.add(item.getString("lat") + "," + item.getString("lng"));
                    }
                }
                // If an element fails part-way, the exception gives "Error" and the entries
                // appended before it stay in the lists.
                return "Success";


            } catch (Exception exp) {
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Closed for every outcome; on success nothing else is shown, since the dropdown
            // adapters already wrap the lists that were filled.
            progressDialog.dismiss();
            if(result.toString().equals("Error"))
            {
                // Indefinite with no action, so the message stays on screen until something
                // replaces it.
                Snackbar.make(anchorView, R.string.error_loading_location_data, Snackbar.LENGTH_INDEFINITE).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so only onPostExecute closes it.
            progressDialog = ProgressDialog.show(MainActivity.this,getString(R.string.loading_location_data),getString(R.string.please_wait),false,false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // New lists each time a country is picked, so cities of an earlier country never mix in
        // and the new adapter wraps the lists being filled.
        cityNames = new ArrayList<String>();
        cityIds = new ArrayList<Integer>();
        cityCoordinates = new ArrayList<String>();

        LocationDataLoader locationDataLoader = new LocationDataLoader(findViewById(android.R.id.content));
        String selectedCountry = (String) adapterView.getItemAtPosition(position);
        // The dropdown may be filtered, so position indexes the filtered items; the name is mapped
        // back to its index in the full countryNames.
        int countryIndex = countryNames.indexOf(selectedCountry);
        if(countryIndex != -1){
            this.selectedCountryIndex = countryIndex;
            // Sends the country id as the second loader argument, which the "l" query needs.
            locationDataLoader.execute("l",countryIds.get(countryIndex));
            ArrayAdapter<String> cityListAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,cityNames);

            // From here on the Go handler reads the typed city name from the city field.
            cityList = findViewById(R.id.city_list);
            cityList.setThreshold(0);
            cityList.setAdapter(cityListAdapter);

        }
        else{
            // Shown when the picked text is not among the loaded country names.
            Toast.makeText(this, R.string.country_name_not_found,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs when the user returns to this stopped activity, e.g. with Back from CityActivity. It
     * rebuilds the layout, ad, country load and Go handler from scratch, because the default-city
     * path of onCreate never set any layout.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        //Load activity contents and re-constructing the activity //
        setContentView(R.layout.activity_main);

        //Load admob banner ads
        AdView adView = this.findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Get Countries from web service
        countryNames = new ArrayList<String>();
        countryIds = new ArrayList<Integer>();
        countrySubdomains = new ArrayList<String>();

        LocationDataLoader locationDataLoader = new LocationDataLoader(findViewById(android.R.id.content));
        locationDataLoader.execute("cy");

        ArrayAdapter<String> countryListAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,countryNames);
        this.countryList = findViewById(R.id.country_list);
        countryList.setThreshold(0);
        countryList.setAdapter(countryListAdapter);
        countryList.setOnItemClickListener(this);

        // Unlike onCreate, the city field is bound directly.
        cityList = findViewById(R.id.city_list);
        final CheckBox cbxDefault = findViewById(R.id.cbxDefault);

        Button btnGo = findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedCity = cityList.getText().toString();
                // Same lookup as the Go handler in onCreate, except no change_city event is
                // logged.
                if(!selectedCity.equals("") && cityNames != null){
                    int selectedCityIndex = cityNames.indexOf(selectedCity);
                    if(selectedCityIndex != -1) {
                        String selectedCityId = cityIds.get(selectedCityIndex).toString();
                        String selectedCitySubdomain = countrySubdomains.get(selectedCountryIndex);
                        String selectedCityCoordinates = cityCoordinates.get(selectedCityIndex);
                        //Is default?
                        SharedPreferences sp = getSharedPreferences("def_loc_id", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        if(cbxDefault.isChecked()){
                            editor.putString("def_loc_id",selectedCityId);
                            editor.putString("def_loc_name",selectedCity);
                            editor.putString("def_loc_subdomain",selectedCitySubdomain);
                            editor.putString("def_loc_latlong",selectedCityCoordinates);
                        }
                        else{
                            editor.putString("def_loc_id","0");
                            editor.putString("def_loc_name","Default");
                            editor.putString("def_loc_subdomain","www");
                            editor.putString("def_loc_latlong","0.0,0.0");
                        }
                        // Synchronous write, so the choice is stored before CityActivity starts.
                        editor.commit();
                        Intent cityIntent = new Intent(MainActivity.this,CityActivity.class);
                        cityIntent.putExtra("loc_id",selectedCityId);
                        cityIntent.putExtra("loc_name",selectedCity);
                        cityIntent.putExtra("loc_subdomain",selectedCitySubdomain);
                        cityIntent.putExtra("loc_latlong",selectedCityCoordinates);
                        startActivity(cityIntent);
                    }
                    else{
                        Snackbar.make(findViewById(android.R.id.content), R.string.pls_select_country, Snackbar.LENGTH_LONG).show();
                    }
                }
                else{
                    Snackbar.make(findViewById(android.R.id.content), R.string.pls_select_country, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

}
