/*
 * Shows the user's own saved ads, read from a local SQLite table, in a list or grid. onCreate
 * reads the column count, category, title and keyword from the arguments. onCreateView sets up the
 * RecyclerView, clears the shared AdRepository.ads list and starts LoadMyAdsTask, which fills that
 * list off the main thread. Because the adapter copies the list when it is built, onPostExecute
 * sets a fresh adapter once rows are loaded, or shows a snackbar when there are none or loading
 * fails. onDetach cancels the task and closes any dialog or snackbar.
 */
package com.melrirel.globifieds;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrirel.globifieds.items.AdRepository;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class AdsListFragment2 extends Fragment {


    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_CAT_ID = "cat_id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SEARCH_KWD = "search_kwd";
    /**
     * Defaults to 1, and any value of 1 or less gives a single-column list.
     */
    private int mColumnCount = 1;
    protected String categoryId;
    protected String title;
    protected String searchKeyword;
    protected RecyclerView recyclerView;
    protected ProgressDialog progressDialog;
    protected Snackbar snackbar;
    private OnListFragmentInteractionListener mListener;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The root view is kept so that onPostExecute can put the loaded adapter on it.
     */
    public View view;
    private boolean mStoragePermissionGranted;
    private LoadMyAdsTask loadMyAdsTask;

    public interface OnListFragmentInteractionListener extends AdsListFragment.OnAdSelectedListener {
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AdsListFragment2() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt gives 0 when the key is missing, which onCreateView treats like 1 and shows
            // as a linear list. With a value of 3, rows go into a three-column grid.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            categoryId = getArguments().getString(ARG_CAT_ID);
            title = getArguments().getString(ARG_TITLE);
            searchKeyword = getArguments().getString(ARG_SEARCH_KWD);
        }
    }

    private void checkStoragePermission() {
        mStoragePermissionGranted = false;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mStoragePermissionGranted = true;
        } else {
            // Request code 100 is the value onRequestPermissionsResult matches on. The answer
            // arrives later, so the flag stays false until then.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads_list, container, false);
        if (!mStoragePermissionGranted) {
            checkStoragePermission();
        }
        // Get the Analytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Set the list adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            loadMyAdsTask = new LoadMyAdsTask();
            // Emptied before loading so that rows from an earlier list do not mix in, because the
            // task appends to this same shared list.
            AdRepository.ads.clear();
            // Sends 'cat' only when a category is given without a keyword. Any other mix,
            // including both being null, sends 'kwd'.
            if (categoryId != null & searchKeyword == null)
                loadMyAdsTask.execute("cat");
            else
                loadMyAdsTask.execute("kwd");
            // The adapter copies the list now, while the task may still be loading, so loaded rows
            // show only after onPostExecute sets a fresh adapter.
            recyclerView.setAdapter(new AdsAdapter(AdRepository.ads, mListener));
            getActivity().setTitle(title);
            mFirebaseAnalytics.logEvent("list_myads", null);
        }
        this.view = view;
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (snackbar != null) snackbar.dismiss();
        // A load still running has no screen left to show its result on.
        if (loadMyAdsTask != null) loadMyAdsTask.cancel(true);
        if (progressDialog != null) progressDialog.dismiss();
        mListener = null;
    }

    public class LoadMyAdsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                SQLiteDatabase mydatabase = getActivity().openOrCreateDatabase("globo_ads.db", Context.MODE_PRIVATE, null);
                // Creates the table on first use so the query below does not hit a missing table.
                mydatabase.execSQL("CREATE TABLE IF NOT EXISTS myad (subdomain VARCHAR, title VARCHAR, id INTEGER);");
                // Rows come back with the highest id first.
                Cursor resultSet = mydatabase.rawQuery("SELECT * FROM myad order by id desc;", null);
                int subDomainIndex = resultSet.getColumnIndex("subdomain");
                int titleIndex = resultSet.getColumnIndex("title");
                int idIndex = resultSet.getColumnIndex("id");
                // With no rows the task reports 'Empty'. Any exception, including one from opening
                // the database, reports 'Error'.
                if (resultSet.getCount() > 0) {
                    resultSet.moveToFirst();
                    do {
                        // The integer id column is read as text, and each row is added to the
                        // shared list from this background thread.
                        AdRepository.ads.add(new AdRepository.AdItem(resultSet.getString(idIndex), resultSet.getString(titleIndex), resultSet.getString(subDomainIndex), "my_ads"));
                    } while (resultSet.moveToNext());
                    resultSet.close();
                    mydatabase.close();
                    return "Success";
                }
                resultSet.close();
                mydatabase.close();
                return "Empty";
            } catch (Exception e) {
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The result is one of the three strings returned by doInBackground.
            if (result.toString().equals("Success")) {
                ((RecyclerView) view).setAdapter(new AdsAdapter(AdRepository.ads, mListener));

            } else {
                // Both of these cases use an indefinite snackbar, which stays until its Close
                // action is tapped or onDetach dismisses it.
                if (result.toString().equals("Empty"))
                    snackbar = Snackbar.make(getView(), R.string.no_ads_found, Snackbar.LENGTH_INDEFINITE);
                else
                    snackbar = Snackbar.make(getView(), R.string.error_loading_ads, Snackbar.LENGTH_INDEFINITE);
                // An empty handler is enough here, because tapping a snackbar action dismisses the
                // snackbar.
                snackbar.setAction(R.string.close, new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The user cannot cancel this dialog; it is dismissed in onPostExecute or in onDetach.
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.loading_ads), getString(R.string.please_wait), false, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // The flag is set only when exactly one permission came back and it was granted.
                // Any other answer, including an empty result from an interrupted request, clears
                // the flag.
                if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mStoragePermissionGranted = true;
                } else {
                    mStoragePermissionGranted = false;
                }
            }
        }
    }

    public void removeAd(AdRepository.AdItem ad) {
        // Assumes the current adapter is an AdsAdapter and that the ad is in its list.
        AdsAdapter adapter = (AdsAdapter) recyclerView.getAdapter();
        adapter.removeItem(ad);
    }
}
