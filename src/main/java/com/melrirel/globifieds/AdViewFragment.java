/*
 * Shows one classified listing. The fragment reads the listing id and subdomain from its arguments
 * and starts a background task from onCreateView. That task fetches the listing record and its
 * image list from the subdomain's API and then downloads each image. On success, the UI-thread
 * callback calls bindAdViews, which fills and reveals the hidden views. The share and location
 * buttons read the same fields later, and onDetach cancels the task and dismisses any dialog or
 * snackbar it left open.
 */
package com.melrirel.globifieds;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdViewFragment extends Fragment {

    /**
     * Set in onCreateView and used by the share click and by bindAdViews, so neither may run
     * before onCreateView.
     */
    private FirebaseAnalytics analytics;

    /**
     * Read from the "ad_id" argument and used in both API queries and in the share link.
     */
    protected String adId;

    /**
     * Rebuilt by every task run on the background thread. Bitmap i is later shown in imageViews
     * slot i.
     */
    protected List<Bitmap> images;
    protected List<ImageView> imageViews;
    protected String title;protected String body;protected String email;
    protected TextView titleView;protected TextView bodyView;protected TextView emailView;
    /**
     * Kept as the raw JSON strings. An empty string for either one keeps the location button
     * hidden.
     */
    protected String latitude;protected String longitude;
    protected Snackbar snackbar;
    protected ProgressDialog progressDialog;
    /**
     * Held so onDetach can cancel a load that is still running.
     */
    private LoadAdTask loadAdTask;

    public AdViewFragment() {
        // Required empty public constructor
    }

    /**
     * Taken from the "subdomain" argument. It selects the host for the API calls, the image files
     * and the share link.
     */
    protected String subdomain;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The interface has no methods, so this check only forces the host activity to declare it.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, adId and subdomain stay null.
        if (getArguments() != null) {
            adId = getArguments().getString("ad_id");
            subdomain = getArguments().getString("subdomain");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_view_ad, container, false);

        AdView adView = v.findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads with a default request, independent of the listing data.
        adView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(getContext());


        // Started here rather than in onCreate, because onPreExecute needs a context for its
        // progress dialog and bindAdViews needs the inflated view.
        loadAdTask = new LoadAdTask();
        loadAdTask.execute("");


        Button btnShare = v.findViewById(R.id.btnShareLink);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The link has the ad id right after a literal "a" in the path. For example, adId
                // "42" ends the link in "/a42".
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://"+subdomain+".listings.example/a"+adId);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                analytics.logEvent("share_ad", null);
            }
        });

        Button btnLocation = v.findViewById(R.id.view_location);

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same coordinates serve as both map centre and query, so a map app drops a
                // pin there. For example, latitude "1.5" and longitude "2" give
                // "geo:1.5,2?q=1.5,2".
                Uri gmmIntentUri = Uri.parse("geo:"+latitude+","+longitude+"?q="+latitude+","+longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // With no app to handle geo URIs, startActivity would throw
                // ActivityNotFoundException, so a snackbar is shown instead.
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    snackbar = Snackbar.make(getView(), R.string.gmaps_error, Snackbar.LENGTH_INDEFINITE);

                    snackbar
                            .setAction(R.string.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // A load still running has no view left to bind to.
        if (loadAdTask != null) {
            loadAdTask.cancel(true);
        }
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the dialog opened in
        // onPreExecute must be dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Must be implemented by the hosting activity.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Returns "Success" or "Error" as a string, which onPostExecute compares. Both requests share
     * one HttpClient, and the images are fetched only after the listing record parsed.
     */
    public class LoadAdTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected Object doInBackground(Object... arg0) {
            // Reset on every run, so a repeated load does not append to old bitmaps.
            images = new ArrayList<>();
            try {
                String url = "https://"+subdomain+".listings.example/api.php?cmd=gad&aid="+adId;
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpGet);
                InputStream is = response.getEntity().getContent();
                String responseString = StreamUtils.readStream(is);
                JSONObject jsonObject = new JSONObject(responseString);
                JSONArray jsonAd = jsonObject.getJSONArray("ad");

                // The response must hold exactly one record. Zero or several records return
                // "Error" before the image request, so the loop body runs once.
                if (jsonAd.length() == 1) {
                    for (int i = 0; i < jsonAd.length(); ++i) {
                        JSONObject rec = jsonAd.getJSONObject(i);
                        title = rec.getString("title");
                        body = rec.getString("body");
                        email = rec.getString("email");
                        latitude = rec.getString("lat");
                        longitude = rec.getString("lng");
                    }
                } else {
                    return "Error";
                }

                // The second command asks for the image list of the same listing and reuses the
                // client from the first request.
                url = "https://"+subdomain+".listings.example/api.php?cmd=gai&aid="+adId;
                HttpGet httpGet2 = new HttpGet(url);
                HttpResponse response2 = httpClient.execute(httpGet2);
                InputStream is2 = response2.getEntity().getContent();
                String responseString2 = StreamUtils.readStream(is2);
                JSONObject jsonObject2 = new JSONObject(responseString2);
                    JSONArray jsonImages = jsonObject2.getJSONArray("images");

                    for (int i = 0; i < jsonImages.length(); ++i) {
                        JSONObject rec = jsonImages.getJSONObject(i);
                        // Each file_path is resolved under the usrimgs directory of the same
                        // subdomain. Bitmaps are appended in response order, and
                        // try-with-resources closes each stream.
                        URL imageUrl = new URL("https://"+subdomain+".listings.example/usrimgs/"+rec.getString("file_path"));
                        try (InputStream imageStream = imageUrl.openConnection().getInputStream()) {
                            images.add(BitmapFactory.decodeStream(imageStream));
                        }
                    }


            } catch (Exception e) {
                return "Error";
            }

            return "Success";
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Dismissed first, so the dialog closes on both the success and the error path.
            progressDialog.dismiss();

            if (result.toString().equals("Success")) {
               bindAdViews();
            } else {
                snackbar = Snackbar.make(getView(), R.string.error_loading_ad, Snackbar.LENGTH_INDEFINITE);

                snackbar
                        .setAction(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();
            }
        }


        protected void onPreExecute() {
            super.onPreExecute();
            // The final false arguments make the dialog determinate and not cancelable by the
            // user, so it stays until onPostExecute or onDetach.
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.loading_ad), getString(R.string.please_wait), false, false);
        }
    }

    /**
     * Runs on the UI thread after a successful load. The labels and buttons are made visible here,
     * once the data is present.
     */
    public void bindAdViews() {
        // There are four fixed slots, and the loop below fills slot i with bitmap i.
        imageViews = new ArrayList<>();
        imageViews.add(getView().findViewById(R.id.img1));
        imageViews.add(getView().findViewById(R.id.img2));
        imageViews.add(getView().findViewById(R.id.img3));
        imageViews.add(getView().findViewById(R.id.img4));

        titleView = getView().findViewById(R.id.ad_title);
        bodyView = getView().findViewById(R.id.ad_content);
        emailView = getView().findViewById(R.id.user_email);

        getView().findViewById(R.id.btnShareLink).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.lblEmail).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lblTitle).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lblDetails).setVisibility(View.VISIBLE);

        // The location button appears only when both coordinates are non-empty strings.
        if (!latitude.equals("") && !longitude.equals("")) {
            getView().findViewById(R.id.view_location).setVisibility(View.VISIBLE);
        }

        titleView.setText(title);
        bodyView.setText(body);
        emailView.setText(email);


        // Slots without a downloaded image keep their default visibility.
        for (int i=0;i<images.size();i++) {
            imageViews.get(i).setImageBitmap(images.get(i));
            imageViews.get(i).setVisibility(View.VISIBLE);
        }

        // "view_ad" is logged only after a successful bind, not when loading fails.
        analytics.logEvent("view_ad", null);

    }

}
