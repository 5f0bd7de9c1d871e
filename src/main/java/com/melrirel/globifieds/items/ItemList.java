/*
 * Holds a static, mutable list of items, shared process-wide, each with a code and a display
 * label.
 */
package com.melrirel.globifieds.items;

import java.util.ArrayList;
import java.util.List;

public class ItemList {

    /**
     * Shared list of items.
     */
    public static final List<Item> items = new ArrayList<Item>();

    public static class Item {
        public final String code;
        public final String label;


        /**
         * The details argument is not stored. The content argument becomes label, which toString
         * returns for display.
         */
        public Item(String code, String content, String details) {
            this.code = code;
            this.label = content;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
