/*
 * A last-in, first-out stack of saved map states, with the front of the linked list as its top.
 * getInstance lazily creates a shared instance.
 */
package com.torrito.walkway;

import java.util.LinkedList;
import java.util.List;

public class MapBackStack {
    private static MapBackStack mInstance = null;
    private List<MapBackEntry> mMapBackEntryList;

    public MapBackStack() {
        mMapBackEntryList = new LinkedList<MapBackEntry>();
    }

    public static MapBackStack getInstance() {
        if (mInstance == null) {
            mInstance = new MapBackStack();
        }
        return mInstance;
    }

    public void push(MapBackEntry entry) {
        mMapBackEntryList.add(0, entry);
    }

    /**
     * Returns null, rather than throwing, when the stack is empty.
     */
    public MapBackEntry pop() {
        if (mMapBackEntryList.size() > 0) {
            return mMapBackEntryList.remove(0);
        }
        else {
            return null;
        }
    }

    public boolean isEmpty() {
       return mMapBackEntryList.size() == 0;
    }
}
