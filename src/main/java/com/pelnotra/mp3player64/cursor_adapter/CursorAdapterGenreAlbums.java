/*
 * Fills grid cells with album names and small cover images for a genre, reading album fields from
 * a MediaStore media cursor rather than an albums cursor. Each cell caches its views and column
 * indexes in a ViewHolder on its first bind. Covers are loaded from the album-art URI through
 * Glide. The Typeface is loaded once in the constructor.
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

public class CursorAdapterGenreAlbums extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Context mContext;
    private final Typeface tf;

    public CursorAdapterGenreAlbums(Context context, Cursor c) {
        // With flags 0 the adapter does not watch for data changes; the owner swaps cursors to
        // refresh.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        mContext = context;
        tf = Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        // The setup below runs only for views straight from newView; recycled cells already carry
        // their holder.
        if (holder == null){
            holder = new ViewHolder();
            holder.albumTitle = (TextView)view.findViewById(R.id.grid_item_genre_album_name);
            holder.albumTitle.setTypeface(tf);
            holder.coverAlbum = (ImageView)view.findViewById(R.id.grid_item_genre_album_bmp);
            // ALBUM and ALBUM_ID are media columns, so the cursor holds one row per media entry,
            // and the indexes cached here assume the same projection on every bind.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

            view.setTag(holder);
        }

        holder.albumTitle.setText(cursor.getString(holder.column1));

        long albumId = cursor.getLong(holder.column2);
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // The image is decoded at 90×90 pixels, and a tenth-size thumbnail is shown first. Albums
        // without art show the launcher icon.
        Glide.with(mContext).load(albumArtUri).thumbnail(0.1f).override(90, 90)
                .error(R.mipmap.ic_launcher).into(holder.coverAlbum);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.grid_item_genre_album, parent, false);
    }

    static class ViewHolder {
        TextView albumTitle;
        ImageView coverAlbum;

        int column1;
        int column2;
    }
}
