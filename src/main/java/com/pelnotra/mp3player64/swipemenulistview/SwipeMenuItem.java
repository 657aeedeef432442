package com.pelnotra.mp3player64.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One button of a row's swipe menu: its width and icon.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private int mWidth;
    private Drawable mIcon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * @param width width of the button in pixels
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * @param resId drawable resource shown on the button
     */
    public void setIcon(int resId) {
        mIcon = ContextCompat.getDrawable(mContext, resId);
    }
}
