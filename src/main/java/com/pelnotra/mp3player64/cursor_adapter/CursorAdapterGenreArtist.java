/*
 * Binds artist names from a MediaStore media cursor into the artist rows of a genre view. Each row
 * caches its TextView and the ARTIST column index in a ViewHolder on its first bind. One Typeface
 * loaded in the constructor is shared by every row.
 */
package com.pelnotra.mp3player64.cursor_adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;

public class CursorAdapterGenreArtist extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;

    public CursorAdapterGenreArtist(Context context, Cursor c) {
        // Flag 0 turns off auto-requery and the content observer; data changes show only after a
        // cursor swap.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        // A null tag marks a row fresh from newView; only then are the view and column lookups
        // done.
        if (holder == null){
            holder = new ViewHolder();
            holder.artist = (TextView)view.findViewById(R.id.list_item_genre_artist);
            holder.artist.setTypeface(tf);

            // This reads the media ARTIST column, not the artists table, so the index stays valid
            // only while every cursor keeps that projection.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);

            view.setTag(holder);
        }

        holder.artist.setText(cursor.getString(holder.column1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false so the list adds the row itself.
        return inflater.inflate(R.layout.list_item_genre_artist, parent, false);
    }

    static class ViewHolder {
        TextView artist;

        int column1;
    }
}
