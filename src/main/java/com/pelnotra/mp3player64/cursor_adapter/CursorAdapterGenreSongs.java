/*
 * Binds song rows (title, artist, duration) for a genre from a MediaStore media cursor, reusing
 * the dialog song-row layout. newView inflates the row, and bindView fills it. On the first bind,
 * a ViewHolder caches the three TextViews and the column indexes. The Typeface and the Utilities
 * helper are created once per adapter.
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
import com.pelnotra.mp3player64.utils.Utilities;

public class CursorAdapterGenreSongs  extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Utilities utilities;
    private final Typeface tf;

    public CursorAdapterGenreSongs(Context context, Cursor c) {
        // Flags 0: the list does not refresh on its own when the media store changes.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        utilities = new Utilities();
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        // Recycled rows already carry a holder, so the lookups and typeface setup run once per row
        // view.
        if (holder == null){
            holder = new ViewHolder();
            holder.memberTitle = (TextView)view.findViewById(R.id.list_item_dialog_songs_title);
            holder.memberArtist = (TextView)view.findViewById(R.id.list_item_dialog_songs_artist);
            holder.memberDuration = (TextView)view.findViewById(R.id.list_item_dialog_songs_duration);

            holder.memberTitle.setTypeface(tf);
            holder.memberArtist.setTypeface(tf);
            holder.memberDuration.setTypeface(tf);



            // All three indexes are fixed on the first bind; a cursor with another column order
            // would fill the rows with the wrong fields, and a missing column throws.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            holder.column3 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

            view.setTag(holder);
        }

        holder.memberTitle.setText(cursor.getString(holder.column1));
        holder.memberArtist.setText(cursor.getString(holder.column2));
        // DURATION is in milliseconds, read as an int and turned into display text by Utilities.
        holder.memberDuration.setText(utilities.convertTimeToString(cursor.getInt(holder.column3)));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Uses the same row layout as the album-songs adapter, so the view ids match.
        return inflater.inflate(R.layout.list_item_dialog_songs, parent, false);
    }

    static class ViewHolder {
        TextView memberTitle;
        TextView memberArtist;
        TextView memberDuration;

        int column1;
        int column2;
        int column3;
    }
}
