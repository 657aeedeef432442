/*
 * Single-method callback that is handed a SwipeMenu and returns nothing.
 */
package com.pelnotra.mp3player64.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
