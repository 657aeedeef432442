/*
 * Abstract list adapter whose per-row swipe check returns true unless a subclass overrides it.
 */
package com.pelnotra.mp3player64.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
