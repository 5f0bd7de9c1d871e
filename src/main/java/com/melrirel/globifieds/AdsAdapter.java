/*
 * Shows a list of ads in a RecyclerView, one inflated row per ad with its id and title, and
 * reports the ad of a tapped row to the selection listener. The adapter works on its own copy of
 * the list it is given. removeItem changes only that copy and tells the view which row went, so
 * only that row is animated out.
 */
package com.melrirel.globifieds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrirel.globifieds.items.AdRepository.AdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AdItem} and makes a call to the
 * specified {@link AdsListFragment.OnAdSelectedListener}.
 */
public class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.AdViewHolder> {

    /**
     * A private copy made in the constructor, so later changes to the caller's list do not reach
     * the adapter.
     */
    private final List<AdItem> items;
    private final AdsListFragment.OnAdSelectedListener listener;

    public AdsAdapter(List<AdItem> items, AdsListFragment.OnAdSelectedListener listener) {
        this.items = new ArrayList<>(items);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final AdViewHolder holder, int position) {
        // Stored on the holder because holders are reused, so the click handler reports the ad
        // bound at click time, not the one from an earlier bind.
        holder.ad = items.get(position);
        holder.idView.setText(items.get(position).id);
        holder.contentView.setText(items.get(position).title);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null, and then taps do nothing.
                if (null != listener) {
                    listener.onAdSelected(holder.ad);
                }
            }
        });
    }

    public void removeItem(AdItem ad) {
        // The ad must be in the list: indexOf finds it by equality and gives -1 for a missing ad,
        // and remove(-1) throws.
        int position = items.indexOf(ad);
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds each row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_ads, parent, false);
        return new AdViewHolder(view);
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public final TextView idView;
        public final TextView contentView;
        public final View rootView;
        public AdItem ad;

        public AdViewHolder(View view) {
            super(view);
            rootView = view;
            idView = view.findViewById(R.id.id);
            contentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }
}
