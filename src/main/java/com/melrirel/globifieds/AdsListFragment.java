/*
 * Shows the ads of one city, fetched from a web API either for one category or for a keyword
 * search. onAttach takes the host as the tap listener, and onCreate reads the arguments plus the
 * subdomain from the hosting CityActivity. onCreateView sets up the RecyclerView, empties the
 * shared AdRepository.items list and starts AdsLoader. AdsLoader refills that list off the UI
 * thread, then swaps in a new adapter or shows a snackbar for an empty or failed result. onDetach
 * closes the dialog and snackbar, cancels the loader and drops the listener.
 */
package com.melrirel.globifieds;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrirel.globifieds.items.AdRepository;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsListFragment extends Fragment {

    /**
     * The host activity, set in onAttach and passed to every adapter so a tapped ad reaches
     * onAdSelected; null again after onDetach.
     */
    private OnAdSelectedListener listener;
    /**
     * Values of 1 or less give a single-column list, anything larger a grid with that many
     * columns.
     */
    private int columnCount = 1;
    /**
     * Kept so AdsLoader.onPostExecute can put a new adapter on the same RecyclerView after the
     * fetch ends.
     */
    public View view;
    protected Snackbar snackbar;
    protected ProgressDialog loadingDialog;
    /**
     * When this is set and searchKeyword is null, the loader runs in category mode; otherwise it
     * searches by keyword.
     */
    protected String categoryId;
    protected String searchKeyword;
    protected String title;
    /**
     * Taken from the host CityActivity and used as the first label of the request host name in
     * both queries.
     */
    protected String subdomain;
    private FirebaseAnalytics firebaseAnalytics;
    private AdsLoader adsLoader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach time instead of on the first tap.
        if (context instanceof OnAdSelectedListener) {
            listener = (OnAdSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            categoryId = getArguments().getString("cat_id");
            title = getArguments().getString("title");
            searchKeyword = getArguments().getString("search_kwd");
            // The cast means this fragment only works inside CityActivity; any other host throws
            // ClassCastException here.
            subdomain = ((CityActivity) getActivity()).subdomain;
            //clear saved search parameters
            ((CityActivity) getActivity()).savedSearchKeyword = "";
            ((CityActivity) getActivity()).savedSearchCategory = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads_list, container, false);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;

            // Bundle.getInt returns 0 for a missing "column-count", which also lands in the linear
            // branch; a value of 2 gives a two-column grid.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            adsLoader = new AdsLoader();
            // The list is shared and static, so it is emptied first; otherwise the adapter
            // attached below would briefly show the ads of the previous list.
            AdRepository.items.clear();
            // A keyword always wins: cat_id "14" with no search_kwd runs "cat", while cat_id "14"
            // with search_kwd "bike" runs "kwd".
            if (categoryId != null & searchKeyword == null)//show all ads from a category
                adsLoader.execute("cat");
            else //Show search results
                adsLoader.execute("kwd");

            // The adapter is bound at once over the still-empty list, because execute returns
            // before any data arrives; onPostExecute replaces it on success.
            recyclerView.setAdapter(new AdsAdapter(AdRepository.items, listener));
            getActivity().setTitle(title);
            firebaseAnalytics.logEvent("list_ads", null);
        }
        this.view = view;
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // The snackbar is indefinite, so it has to be closed here or it outlives this screen.
        if(snackbar != null) snackbar.dismiss();
        // A load still running has no screen left to show its result on.
        if(adsLoader != null) adsLoader.cancel(true);
        // The dialog is bound to the activity, so it is closed here in case the load never reaches
        // onPostExecute.
        if(loadingDialog != null) loadingDialog.dismiss();
        listener = null;
    }

    /**
     * Implemented by the host activity, which gets the ad the user tapped.
     */
    public interface OnAdSelectedListener {

        void onAdSelected(AdRepository.AdItem adItem);
    }

    /**
     * The first execute argument picks the query, and the result is always one of "Success",
     * "Empty" or "Error", read by onPostExecute.
     */
    public class AdsLoader extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            String dataUrl;
            JSONArray dataArray;
            int i;
            JSONObject item;
            //prepare and send query
            if(objects[0].toString() == "cat") {
                dataUrl = "https://" + subdomain + ".listings.example/api.php?cmd=gca&ct=" + categoryId;
            }
            else {
                // Uri.encode percent-encodes the keyword so spaces and symbols survive in the
                // query string, e.g. "red bike" becomes "red%20bike".
                dataUrl = "https://" + subdomain + ".listings.example/api.php?cmd=sa&kwd=" + android.net.Uri.encode(searchKeyword);
            }

            try {
                // Emptied again so the list holds only the items of this response.
                AdRepository.items.clear();
                HttpClient client = new DefaultHttpClient();
                HttpGet getRequest = new HttpGet(dataUrl);
                // The response body stream goes through StreamUtils.readStream, and the resulting
                // string must be one JSON object.
                String data = StreamUtils.readStream(client.execute(getRequest).getEntity().getContent());
                JSONObject json = new JSONObject(data);
                // The object must contain an "ads" array; a network failure, a non-JSON body or a
                // missing key all throw and end as "Error".
                dataArray = json.getJSONArray("ads");
                // A zero-length array is reported as "Empty" so the user gets the no-ads message
                // instead of a blank list.
                if(dataArray.length() > 0) {
                    for (i = 0; i < dataArray.length(); i++) {
                        item = dataArray.getJSONObject(i);
                        // Every element needs "id" and "title"; the title fills both the second
                        // and third arguments. If one element throws, items added before it stay
                        // in the list.
                        AdRepository.items.add(new AdRepository.AdItem(item.getString("id"), item.getString("title"), item.getString("title"), ""));
                    }
                    return "Success";
                }
                else
                    return "Empty";

            } catch (Exception exp) {
                return "Error";
            }

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Closed first because the dialog from onPreExecute is up for every outcome.
            loadingDialog.dismiss();
            // A new adapter over the refilled shared list makes the RecyclerView show the loaded
            // ads.
            if(result.toString().equals("Success"))
            {
                ((RecyclerView)view).setAdapter(new AdsAdapter(AdRepository.items, listener));
            }
            else if(result.toString().equals("Empty"))
            {
                // The snackbar stays until its action is pressed, and is kept in the field so
                // onDetach can close it.
                snackbar = Snackbar.make(getView(), R.string.no_ads_found, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Action click dismisses the snackbar
                            }
                        });
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();
            }
            else {
                // Same indefinite snackbar as the empty case, carrying the load-error message.
                snackbar =  Snackbar.make(getView(),R.string.error_loading_ads,Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Action click dismisses the snackbar
                            }
                        });
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The last two arguments make the dialog determinate and non-cancelable, so only
            // onPostExecute or onDetach close it.
            loadingDialog = ProgressDialog.show(getContext(),getString(R.string.loading_ads),getString(R.string.please_wait),false,false);
        }
    }
}
