/*
 * Turns a list of DrawerItem objects into drawer rows made of an icon and a label. getView reuses
 * recycled rows through a holder kept in the view tag, sets the icon from the item's drawable id,
 * then copies the icon's content description into the label. That description is filled by
 * setManualContentDescription, which matches the drawable id against six known icons, so the label
 * depends on that call running before it is read.
 */
package com.pelnotra.mp3player64.drawer_layout;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    Context context;
    List<DrawerItem> drawerItemList;
    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID,
                               List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        drawerItemList = listItems;
        layoutResID = layoutResourceID;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerItemHolder drawerHolder;
        View view = convertView;

        if (view == null) {
            // The context given to the constructor is cast to Activity here to get its inflater,
            // so an Activity must be passed in.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
            drawerHolder.label = (TextView) view.findViewById(R.id.drawer_label);


            view.setTag(drawerHolder);

        } else {
            // A recycled row already carries the holder set when it was first inflated, so no
            // lookups are repeated.
            drawerHolder = (DrawerItemHolder) view.getTag();

        }

        DrawerItem dItem = this.drawerItemList.get(position);

        drawerHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, dItem.getImgResID()));
        setManualContentDescription(dItem.getImgResID(), drawerHolder.icon);
        // For a drawable id not matched in setManualContentDescription, the description is left as
        // it was, so a recycled row can show the label of the item it held before.
        drawerHolder.label.setText(drawerHolder.icon.getContentDescription());

        return view;
    }

    private static class DrawerItemHolder {

        ImageView icon;
        TextView label;
    }

    /**
     * Maps each of six drawable ids to its string label; any other id leaves the description
     * untouched, and exceptions and errors thrown here are printed and swallowed.
     */
    public void setManualContentDescription(int resId, ImageView imageView) {

        try {

        switch (resId) {

            case R.drawable.ic_songs:
                imageView.setContentDescription(context.getResources().getString(R.string.songs));
                break;

            case R.drawable.ic_albums:
                imageView.setContentDescription(context.getResources().getString(R.string.albums));
                break;

            case R.drawable.ic_artists:
                imageView.setContentDescription(context.getResources().getString(R.string.artists));
                break;

            case R.drawable.ic_guitar:
                imageView.setContentDescription(context.getResources().getString(R.string.genres));
                break;

            case R.drawable.ic_playlists:
                imageView.setContentDescription(context.getResources().getString(R.string.playlists));
                break;

            case R.drawable.ic_files:
                imageView.setContentDescription(context.getResources().getString(R.string.files));
                break;
        }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }

    }

}
