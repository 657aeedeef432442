/*
 * Binds the main song list from a MediaStore media cursor. Each row shows the title, artist,
 * duration and album cover. Each row view caches its views and four column indexes in a ViewHolder
 * on its first bind. The cover is loaded through Glide from the album-art URI built from the row's
 * ALBUM_ID. The Typeface and Utilities helper are created once per adapter.
 */
package com.pelnotra.mp3player64.cursor_adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.utils.Utilities;

public class CursorAdapterUserSongs extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Context mContext;
    private final Utilities utilities;
    private final Typeface tf;

    public CursorAdapterUserSongs(Context context, Cursor c) {
        // Flags 0 disables auto-requery and content observing; refreshing the list takes a cursor
        // swap.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        mContext = context;
        utilities = new Utilities();
        // Built once here because loading a font from assets on every bind would be costly.
        tf = Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        // Only a row fresh from newView has no holder; recycled rows reuse the views and indexes
        // cached on their first bind.
        if (holder == null){
            holder = new ViewHolder();
            holder.txtTitle = (TextView)view.findViewById(R.id.list_item_songs_title);
            holder.txtArtist = (TextView)view.findViewById(R.id.list_item_songs_artist);
            holder.txtDuration = (TextView)view.findViewById(R.id.list_item_songs_duration);

            holder.txtTitle.setTypeface(tf);
            holder.txtArtist.setTypeface(tf);
            holder.txtDuration.setTypeface(tf);

            holder.imageAlbumArt = (ImageView)view.findViewById(R.id.list_item_songs_bitmap);

            // The four indexes are resolved once per row view and reused, so every cursor bound
            // here must share this projection; getColumnIndexOrThrow throws if any column is
            // missing.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            holder.column3 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            holder.column4 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

            view.setTag(holder);
        }

        holder.txtTitle.setText(cursor.getString(holder.column1));
        holder.txtArtist.setText(cursor.getString(holder.column2));
        // DURATION is stored in milliseconds and read as an int before Utilities formats it.
        holder.txtDuration.setText(utilities.convertTimeToString(cursor.getInt(holder.column3)));

        long albumId = cursor.getLong(holder.column4);
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // A tenth-size thumbnail shows first, and the launcher icon stands in when no art exists.
        // Because the request targets the recycled ImageView, Glide replaces the earlier load, so
        // a scrolled row never shows another song's cover.
        Glide.with(mContext).load(albumArtUri).thumbnail(0.1f)
                .error(R.mipmap.ic_launcher).into(holder.imageAlbumArt);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself.
        return inflater.inflate(R.layout.list_item_user_songs, parent, false);
    }

    static class ViewHolder {
        TextView txtTitle;
        TextView txtArtist;
        TextView txtDuration;
        ImageView imageAlbumArt;

        int column1;
        int column2;
        int column3;
        int column4;
    }
}
