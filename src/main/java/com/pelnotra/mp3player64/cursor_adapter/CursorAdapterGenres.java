/*
 * Binds genre names from a MediaStore genres cursor into grid cells. On the first bind, each cell
 * caches its TextView and the NAME column index in a ViewHolder. One Typeface loaded in the
 * constructor is used for every cell.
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

public class CursorAdapterGenres extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;

    public CursorAdapterGenres(Context context, Cursor c) {
        // Flag 0 leaves refreshing to the owner, who must swap in a new cursor.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        // Only cells fresh from newView lack a holder, so the typeface is set and the column is
        // looked up once per cell.
        if (holder == null){
            holder = new ViewHolder();
            holder.genreName = (TextView)view.findViewById(R.id.grid_item_genre_name);
            holder.genreName.setTypeface(tf);

            // The cached index assumes every later cursor has the same projection; the call throws
            // if NAME is absent.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);

            view.setTag(holder);
        }

        holder.genreName.setText(cursor.getString(holder.column1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the grid adds the cell itself.
        return inflater.inflate(R.layout.grid_item_genre, parent, false);
    }

    static class ViewHolder {
        TextView genreName;

        int column1;
    }
}
