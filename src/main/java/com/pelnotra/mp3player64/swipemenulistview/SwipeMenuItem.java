package com.pelnotra.mp3player64.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One button of a row's swipe menu: its width, icon and title.
 */
public class SwipeMenuItem {

    /**
     * Used only to resolve the icon and title resources at the moment they are set.
     */
    private final Context mContext;
    /**
     * Stays 0 until setWidth is called. MenuRow sizes the button with it, so a button never given
     * a width takes no space.
     */
    private int mWidth;
    private Drawable mIcon;
    private String mTitle;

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

    public String getTitle() {
        return mTitle;
    }

    /**
     * @param resId string resource shown under the icon
     */
    public void setTitle(int resId) {
        mTitle = mContext.getString(resId);
    }
}
