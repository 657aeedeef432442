package com.pelnotra.mp3player64.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of a row's swipe menu, in the order the SwipeMenuCreator adds them.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
