package com.pelnotra.mp3player64.grid_adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.models.ArtistSongOverview;
import com.pelnotra.mp3player64.utils.ListType;

import java.util.List;

/**
 * Shows an artist's overview list as a grid of image-and-caption cells. Items of type ARTIST get a
 * fixed drawable, while every other item loads its album art from the media store by album id,
 * falling back to that drawable; each caption is the item's album name.
 */
public class GridAdapterArtistOverview extends RecyclerView.Adapter<GridAdapterArtistOverview.CustomViewHolder> {

    /**
     * Held by reference, not copied, so edits to the caller's list show only after the adapter is
     * notified.
     */
    private final List<ArtistSongOverview> artistOverviewList;
    private final Context mContext;

    public GridAdapterArtistOverview(Context context, List<ArtistSongOverview> list) {
        this.artistOverviewList = list;
        mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // With a null parent, the root layout attributes of the item layout are not applied
        // against the grid.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_artist_overview, null);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        ArtistSongOverview item = artistOverviewList.get(i);
        if (item.getType() == ListType.ARTIST) {
            //show artist image
            Glide.with(mContext).load(R.drawable.ic_music_cube).override(100, 100).into(customViewHolder.imageView);
        } else {
            //show albums art
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, item.getAlbumId());
            // The error drawable covers albums with no stored art; both branches scale the image
            // to 100 by 100.
            Glide.with(mContext).load(albumArtUri).override(100, 100).error(R.drawable.ic_music_cube).into(customViewHolder.imageView);
        }
        customViewHolder.textView.setText(item.getAlbumName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no cell is bound.
        return (null != artistOverviewList ? artistOverviewList.size() : 0);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final TextView textView;

        public CustomViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.grid_item_artist_ov_bmp);
            this.textView = (TextView) view.findViewById(R.id.grid_item_artist_ov_name);
        }
    }
}
