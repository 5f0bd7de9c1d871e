/*
 * Shows categories in a RecyclerView, one inflated row per item with its code and label, and
 * passes the item of a tapped row to the category listener.
 */
package com.melrirel.globifieds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrirel.globifieds.items.ItemList.Item;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Item} and makes a call to the
 * specified {@link CategoryListFragment.OnCategorySelectedListener}.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so changes to that list appear once the adapter
     * is notified.
     */
    private final List<Item> items;
    private final CategoryListFragment.OnCategorySelectedListener listener;

    public CategoryAdapter(List<Item> items,
                           CategoryListFragment.OnCategorySelectedListener listener) {

        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        // Saved on the reused holder so that a tap reports the item bound at that moment, not one
        // from an earlier bind.
        holder.category = items.get(position);
        holder.idView.setText(items.get(position).code);
        holder.contentView.setText(items.get(position).label);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener makes taps do nothing.
                if (null != listener) {

                    listener.onCategorySelected(holder.category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached to the parent, because the RecyclerView adds each row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_category, parent, false);
        return new CategoryViewHolder(view);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView idView;
        public final TextView contentView;
        public final View rootView;
        public Item category;



        public CategoryViewHolder(View view) {
            super(view);
            rootView = view;
            idView = view.findViewById(R.id.id);
            contentView = view.findViewById(R.id.content);

        }

        @Override
        public String toString() {
            // Appends the row's shown label, in quotes, to the default holder text.
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }
}
