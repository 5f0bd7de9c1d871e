/*
 * Keeps two process-wide static lists of AdItem that any class can read or fill. Nothing here
 * adds, removes, clears or synchronizes, so callers own the order of writes and any clearing
 * between loads. AdItem is immutable, and its toString returns the title, which is what an
 * ArrayAdapter shows for each row.
 */
package com.melrirel.globifieds.items;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ads shown by the lists, shared by every user of the class: items are a city's ads as
 * the server lists them, ads are the ads saved on the device. Both lists start empty.
 */
public class AdRepository {

    public static final List<AdItem> items = new ArrayList<AdItem>();

    public static final List<AdItem> ads = new ArrayList<AdItem>();

    public static class AdItem {
        public final String id;
        public final String adId;
        public final String title;
        public final String subdomain;
        public final String source;

        public AdItem(String id, String title, String subdomain, String source) {
            this.id = id;
            // adId always equals id, because the constructor copies the same argument into both
            // fields.
            this.adId = id;
            this.title = title;
            this.subdomain = subdomain;
            this.source = source;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
