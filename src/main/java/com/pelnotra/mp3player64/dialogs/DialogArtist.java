/*
 * Shows one artist in a full-screen dialog: the artist name, an optional image and biography, and
 * a horizontal strip of items. The first item plays the artist's songs and each item after it
 * opens one of the artist's albums. newInstance stores the name as an argument, and onCreateView
 * reads it back, builds the views, fills the strip from an album cursor and attaches a click
 * listener. When the auto-download setting is on, LoadArtistInfo fetches the image URL and
 * biography in the background into shared fields, and its onPostExecute reads them on the UI
 * thread.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.grid_adapter.GridAdapterArtistOverview;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.models.ArtistSongOverview;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.recyclelayout.RecycleLayoutManager;
import com.pelnotra.mp3player64.recyclelayout.RecyclerItemClickListener;
import com.pelnotra.mp3player64.utils.ListType;
import com.pelnotra.mp3player64.utils.MovementCheck;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Meant to be built through newInstance so that onCreateView finds the artist name in its
 * arguments.
 */
public class DialogArtist extends DialogFragment {

    private View mDialogView;

    private HorizontalGridView horizontalGridView;
    private ImageButton btnClose;
    private TextView txtArtistName, txtArtistInfo;
    private ImageView imgArtist;
    private LinearLayout layoutBio;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Both handlers are created in onCreateView, so they are null until the view exists.
     */
    private CursorHandler cursorHandler;
    private PreferenceHandler preferenceHandler;

    /**
     * Read once while building the album list and closed in the finally block right after.
     */
    private Cursor cursorArtistAlbums;

    /**
     * Filled only when the artist item is tapped, then handed to the music service as the new
     * playing list.
     */
    private List<Song> tempArtistSongList;

    /**
     * imageUrl and artistInfo are written by LoadArtistInfo in the background and stay null if the
     * lookup fails or never runs.
     */
    private String mArtistName, artistInfo, imageUrl;


    /**
     * Fragment arguments are restored by the framework when the fragment is recreated, so the name
     * is kept under the "artistName" key rather than in a field.
     */
    public static DialogArtist newInstance(String artistName) {
        DialogArtist fragment = new DialogArtist();

        //Supply artistName as an argument.
        Bundle args = new Bundle();
        args.putString("artistName", artistName);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stretches the window to fill the screen and clears its background so the inflated layout
     * supplies the visible backdrop. getDialog can be null when the fragment is not shown as a
     * dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Uses the fragment's theme, which callers set through setStyle before show, as DialogAlbum is
     * set up below.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        mDialogView = inflater.inflate(R.layout.dialog_artist, container, false);
        coordinatorLayout = (CoordinatorLayout) mDialogView.findViewById(R.id.dg_artist_layout);

        layoutBio = (LinearLayout) mDialogView.findViewById(R.id.dg_artist_bio_layout);

        preferenceHandler = new PreferenceHandler(getActivity());
        cursorHandler = new CursorHandler(getActivity());

        //receive the argument supplied in newInstance
        mArtistName = getArguments().getString("artistName");

        //get font and set artist information header labels
        Typeface tf = Typeface.createFromAsset(mDialogView.getContext().getAssets(), mDialogView.getContext().getResources().getString(R.string.font_general));

        txtArtistName = (TextView) mDialogView.findViewById(R.id.dg_artist_name);
        txtArtistName.setTypeface(tf);
        txtArtistName.setText(mArtistName);

        txtArtistInfo = (TextView) mDialogView.findViewById(R.id.dg_artist_bio);
        txtArtistInfo.setTypeface(tf);

        imgArtist = (ImageView) mDialogView.findViewById(R.id.dg_artist_image);
        btnClose = (ImageButton) mDialogView.findViewById(R.id.dg_artist_close);

        //close dialog
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The setting decides between a network lookup and a local placeholder image with no
        // biography section.
        if (preferenceHandler.getSettingsAutoDownloadArtistArt()) {
            //download image and wiki info about artist
            LoadArtistInfo loadArtistInfo = new LoadArtistInfo();
            loadArtistInfo.execute();
        } else {
            layoutBio.setVisibility(View.GONE);
            Glide.with(getActivity()).load(R.drawable.dg_album_image_base).thumbnail(1.0f).into(imgArtist);
        }

        horizontalGridView = (HorizontalGridView) mDialogView.findViewById(R.id.dg_artist_grid_albums);

        final GridAdapterArtistOverview adapterArtistOverview;

        final RecycleLayoutManager recycleLayoutManager;

        // Positions in this list match adapter positions, which the click listener relies on to
        // find the tapped item.
        List<ArtistSongOverview> artistOverviewList = new ArrayList<>();

        //always add the artist item which plays all artist tracks as first item
        artistOverviewList.add(new ArtistSongOverview(ListType.ARTIST, -1, getActivity().getResources().getString(R.string.dg_playlist_play)));

        //load all artist albums and add them to the item list
        try {
            // Any failure while reading is only logged, which leaves the list with the items added
            // so far, at least the artist item.
            cursorArtistAlbums = cursorHandler.loadAlbumsCursorByArtist(mArtistName);

            // The count check guards moveToFirst, and the do-while then reads each row exactly
            // once.
            if (cursorArtistAlbums != null && cursorArtistAlbums.getCount() > 0) {
                cursorArtistAlbums.moveToFirst();

                do {
                    int albumId = cursorArtistAlbums.getInt(cursorArtistAlbums.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                    String albumName = cursorArtistAlbums.getString(cursorArtistAlbums.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM));
                    artistOverviewList.add(new ArtistSongOverview(ListType.ALBUM, albumId, albumName));

                } while (cursorArtistAlbums.moveToNext());
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure. The list holds ids and names taken from the cursor,
            // so it is not needed once closed.
            if (cursorArtistAlbums != null) {
                cursorArtistAlbums.close();
            }
        }

        //use a custom layout manager with horizontal orientation
        recycleLayoutManager = new RecycleLayoutManager(getActivity());
        recycleLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        horizontalGridView.setLayoutManager(recycleLayoutManager);

        adapterArtistOverview = new GridAdapterArtistOverview(getActivity(), artistOverviewList);
        horizontalGridView.setAdapter(adapterArtistOverview);

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Scrolls the tapped item into view before acting on it.
                recycleLayoutManager.smoothScrollToPosition(horizontalGridView, null, position);

                // A tap is ignored when the layout manager has no view for that position.
                if (horizontalGridView.getLayoutManager().findViewByPosition(position) != null) {
                    ArtistSongOverview item = artistOverviewList.get(position);

                    switch (item.getType()) {
                        case ARTIST: {
                            // Posting defers loading and starting playback until after the touch
                            // event finishes, so the snackbar below is shown before playback
                            // begins.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Songs are fetched fresh on each tap, and playback starts at
                                    // index 0, the first song returned.
                                    tempArtistSongList = cursorHandler.getSongsByArtist(mArtistName);

                                    ((MainActivity) getActivity()).getMusicService().setPlayingSongList(tempArtistSongList, ListType.ARTIST);
                                    ((MainActivity) getActivity()).getMusicService().setSongIndex(0);

                                    ((MainActivity) getActivity()).getMusicService().playSong();
                                }
                            });

                            Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_general_play_artistsongs), Snackbar.LENGTH_SHORT);
                            snackbar.show();

                            break;
                        }

                        case ALBUM: {
                            // The album id is passed as a string, matching what
                            // DialogAlbum.newInstance accepts.
                            DialogAlbum dialogAlbum = DialogAlbum.newInstance(String.valueOf(item.getAlbumId()));
                            dialogAlbum.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                            dialogAlbum.show(getFragmentManager(), "DialogAlbum");

                            //make sure existing parent Genre dialog is closed, if this dialog is nested inside the Genre dialog
                            Fragment openGenreDialog = getActivity().getSupportFragmentManager().findFragmentByTag("DialogGenre");

                            if (openGenreDialog != null) {
                                DialogFragment df = (DialogFragment) openGenreDialog;
                                df.dismiss();
                            }


                            break;
                        }
                    }
                }
            }

        });

        horizontalGridView.addOnItemTouchListener(recyclerItemClickListener);
        return mDialogView;
    }

    private class LoadArtistInfo extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task is constructed in onCreateView, using the activity as its context.
         */
        final SpotsDialog pdSaving = new SpotsDialog(getActivity(), R.style.ProgressDialogGeneral);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdSaving.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The name is trimmed before the lookup. Any exception is logged and leaves both
                // fields null.
                Artist artist = Artist.getInfo(mArtistName.trim(), getString(R.string.last_fm_key));

                if (artist != null) {
                    // The extra-large image URL and the wiki text are the only values kept from
                    // the lookup result.
                    imageUrl = artist.getImageURL(ImageSize.EXTRALARGE);
                    artistInfo = artist.getWikiText();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Without a URL the image view keeps whatever the layout gave it.
            if (imageUrl != null) {

                try {
                    // Glide shows the album placeholder if the download fails. Exceptions thrown
                    // while starting the load are logged.
                    Glide.with(getActivity()).load(imageUrl).asBitmap().error(R.drawable.dg_album_image_base).into(imgArtist);
                } catch (NullPointerException | AssertionError e) {
                    e.printStackTrace();
                }
            }

            try {
                if (artistInfo != null) {
                    // The wiki text is parsed as HTML, and MovementCheck handles taps on any links
                    // it contains.
                    txtArtistInfo.setText(Html.fromHtml(artistInfo));
                    txtArtistInfo.setMovementMethod(new MovementCheck(getActivity()));
                } else {
                    // A null biography is replaced by a fixed error message instead of leaving the
                    // view empty.
                    txtArtistInfo.setText(getString(R.string.dg_artist_error_bio));
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            // Placed after both try blocks, so the progress dialog is dismissed even when either
            // of them caught an exception.
            pdSaving.dismiss();
        }
    }

}
