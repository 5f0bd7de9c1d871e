/*
 * Shows the subcategories of one top-level category, read from string-array resources with no
 * network call. onCreate reads the column count. onCreateView picks the array by the cat_id
 * argument, splits each entry on ";" into the shared static ItemList.items and binds a
 * CategoryAdapter that reports taps to the host. The host must implement
 * OnCategorySelectedListener, which onAttach enforces.
 */
package com.melrirel.globifieds;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrirel.globifieds.items.ItemList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;

public class CategoryListFragment extends Fragment {

    /**
     * The host activity, passed to the adapter and cleared in onDetach.
     */
    private OnCategorySelectedListener listener;
    private int columnCount = 1;
    protected String title;
    private FirebaseAnalytics firebaseAnalytics;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails here at attach time.
        if (context instanceof OnCategorySelectedListener) {
            listener = (OnCategorySelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCategoryListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key reads as 0, which gives the single-column layout below.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());


        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;

            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            String[] divisions;
            List<String> divisionList;
            // Unlike onCreate, this reads the arguments with no null check, so the fragment has to
            // be created with an arguments bundle.
            Bundle bundle = getArguments();
            String catId = bundle.getString("cat_id");
            title = bundle.getString("title");

            //Get categories from arrays.xml
            if("1".equals(catId))//Local community
            {
                divisions = getResources().getStringArray(R.array.Local_Community);
            }
            else if("14".equals(catId))//Services
            {
                divisions = getResources().getStringArray(R.array.Services);
            }
            else if("40".equals(catId))//Properties
            {
                divisions = getResources().getStringArray(R.array.Real_Estate);
            }
            else if("50".equals(catId))//Commercial & other for sale
            {
                divisions = getResources().getStringArray(R.array.For_Sale);
            }
            else if("91".equals(catId))//Jobs
            {
                divisions = getResources().getStringArray(R.array.Jobs);
            }
            else if("125".equals(catId))//Temporary jobs
            {
                divisions = getResources().getStringArray(R.array.Temp_Jobs);
            }
            else{
                divisions = getResources().getStringArray(R.array.Local_Community);//default to local community
            }


            divisionList = Arrays.asList(divisions);

            // The list is static and shared, so it is emptied first or each new view would append
            // a second copy of the entries.
            ItemList.items.clear();
            for (int i = 0; i < divisionList.size(); i++) {
                // An entry "a;b" becomes Item("a", "b", "b"); an entry with no ";" throws
                // ArrayIndexOutOfBoundsException.
                ItemList.items.add(new ItemList.Item(divisionList.get(i).split(";")[0], divisionList.get(i).split(";")[1], divisionList.get(i).split(";")[1]));
            }
            getActivity().setTitle(title);
            recyclerView.setAdapter(new CategoryAdapter(ItemList.items, listener));
            firebaseAnalytics.logEvent("list_cat", null);
        }
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Implemented by the host activity, which gets the tapped category item.
     */
    public interface OnCategorySelectedListener {

        void onCategorySelected(ItemList.Item item);
    }


}
