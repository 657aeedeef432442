/*
 * Adapter on the listviewanimations ArrayAdapter that shows Song rows with title, artist and
 * duration, plus a drag grip. The constructor copies the given songs in with add and loads one
 * shared typeface. getView inflates rows lazily, caches their TextViews in a ViewHolder stored as
 * the view tag, and marks the row whose position equals the service's current song index. Row ids
 * come from each Song's hashCode, and stable ids are declared.
 */
package com.pelnotra.mp3player64.list_adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Utilities;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.GripView;

import java.util.List;

public class ListAdapterSwipeListView extends ArrayAdapter<Song> {

    private final Context mContext;
    private final MusicService mService;
    private final Typeface tf;
    private final String tag;

    public ListAdapterSwipeListView(Context context, MusicService service, String activityTag, List<Song> songList) {
        mContext = context;
        mService = service;
        tag = activityTag;
        tf = Typeface.createFromAsset(
                mContext.getAssets(),
                mContext.getResources().getString(R.string.font_general));
        // Songs are added one at a time into the adapter's own storage, so later changes to
        // songList do not affect it.
        for (int i = 0; i < songList.size(); i++) {
            add(songList.get(i));
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the Song's hashCode as the row id, so two songs with equal hash codes share an id.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // Declares that an item's id stays with that item when the list is reordered. This holds
        // because the id comes from the item, not from its position.
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.list_item_drag_drop, parent, false);
            // The grip is hidden only when a row is first inflated. Because the tag is fixed for
            // the adapter, every row it produces, new or recycled, matches this choice.
            if (tag.equals("RecentlyPlayed") || tag.equals("LastAdded")) {
                ((GripView) view.findViewById(R.id.list_item_player_songs_draganddrop_touchview)).setVisibility(View.GONE);
            }
        }
        // Rows inflated here get their holder on first bind. After that the holder is reused, so
        // the typeface is set only once per row view.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.songTitle = (TextView) view.findViewById(R.id.list_item_player_songs_title);
            holder.songTitle.setTypeface(tf);
            holder.songArtist = (TextView) view.findViewById(R.id.list_item_player_songs_artist);
            holder.songArtist.setTypeface(tf);
            holder.songDuration = (TextView) view.findViewById(R.id.list_item_player_songs_duration);
            holder.songDuration.setTypeface(tf);
            view.setTag(holder);
        }
        // Without a service, the background is not set, and a recycled row keeps whatever
        // background it had.
        if (mService != null) {
            // The highlight is based only on position. For example, with song index 3, only the
            // fourth visible item gets the marked border and all others become transparent.
            if (mService.getSongIndex() == position) {
                view.setBackgroundResource(R.drawable.post_border_playlist_item_marked);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        holder.songTitle.setText(getItem(position).getTitle());
        holder.songArtist.setText(getItem(position).getArtist());
        holder.songDuration.setText(new Utilities().convertTimeToString(getItem(position).getDuration()));
        return view;
    }

    static class ViewHolder {
        TextView songTitle;
        TextView songArtist;
        TextView songDuration;
    }
}
