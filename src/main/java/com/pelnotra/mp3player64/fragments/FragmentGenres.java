/*
 * Lists the media-store genres in an animated grid, and a tap shows an ad and then opens
 * DialogGenre for the tapped genre. onCreateView first starts a background pass through
 * TagHandler.removeEmptyGenres, then loads the genre cursor and attaches it to the grid; both
 * steps do nothing unless MainActivity reports read permission. When the background pass returns a
 * count above zero, a task on the UI thread shows that count in a snackbar and swaps a freshly
 * queried cursor into the adapter. cursorGenres is shared by these paths and closed in
 * onDestroyView.
 */
package com.pelnotra.mp3player64.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterGenres;
import com.pelnotra.mp3player64.dialogs.DialogGenre;
import com.pelnotra.mp3player64.handlers.TagHandler;
import com.pelnotra.mp3player64.utils.Constants;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class FragmentGenres extends AnimationFragment {
    private GridView gridViewGenres;
    /**
     * Replaced each time loadGenreCursor runs; read by setGenresInGrid, by the cleanup callback
     * and by onDestroyView.
     */
    private Cursor cursorGenres;
    private CoordinatorLayout coordinatorLayout;
    private CursorAdapterGenres cursorAdapterGenres;
    private TagHandler tagHandler;
    private StartAppAd startAppAd;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_genre, container, false);
        startAppAd = new StartAppAd(getActivity());

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.fragment_genres);

        // identifing widgets
        gridViewGenres = (GridView) view.findViewById(R.id.fragment_genre_grid);

        // Check for unused genres and remove them
        checkAndRemoveUnusedGenres();

        // setting genres in grid view
        setGenresInGrid();
        gridViewGenres.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap shows an ad, loads the next one and calls panggilInterstitial before
                // the genre is read.
                startAppAd.showAd();
                startAppAd.loadAd();
                panggilInterstitial();
                // getting selected genre's title and genre ID
                Cursor cursorGenre = (Cursor) cursorAdapterGenres.getItem(position);
                // _ID and NAME are both read as strings from the tapped row and passed to
                // DialogGenre.newInstance.
                String genreId = cursorGenre.getString(cursorGenre.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
                String genreName = cursorGenre.getString(cursorGenre.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));

                DialogGenre dialogGenre = DialogGenre.newInstance(genreId, genreName);
                dialogGenre.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogGenre.show(getActivity().getSupportFragmentManager(), "DialogGenre");
            }
        });

        return view;
    }

    /*
     * Set genres in the Grid view
     */
    public void setGenresInGrid() {
        // Without read permission nothing is queried, and the grid keeps no adapter.
        if (((MainActivity) getActivity()).hasReadPermission()) {

            try {
                loadGenreCursor();

                if (cursorGenres != null && cursorGenres.getCount() > 0) {

                    // The worker thread only hands adapter creation back to the UI thread, so the
                    // grid gets its adapter some time after onCreateView returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cursorAdapterGenres = new CursorAdapterGenres(getActivity(), cursorGenres);
                                    // The cursor adapter is wrapped in ScaleInAnimationAdapter,
                                    // which is given the grid through setAbsListView before the
                                    // grid takes it as its adapter.
                                    ScaleInAnimationAdapter mAnimAdapter = new ScaleInAnimationAdapter(cursorAdapterGenres);
                                    mAnimAdapter.setAbsListView(gridViewGenres);
                                    gridViewGenres.setAdapter(mAnimAdapter);
                                }
                            });
                        }
                    }).start();

                }
            } catch (Exception | Error e) {
                // Any Exception or Error is only printed, leaving the grid as it was.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts by name with NOCASE collation, so "rock" and "Rock" are ordered together; the query
     * may return null.
     */
    private void loadGenreCursor() {
        // Initializing cursor for genres
        cursorGenres = getActivity().getContentResolver().query(
                Constants.SQL_TABLES.GENRES,
                Constants.SQL_PROJECTION.GENRE_COLS, // projection
                null, // selection criteria
                null, // selection arguments
                "name COLLATE NOCASE ASC");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cursorGenres != null) {
            cursorGenres.close();
        }
    }

    /**
     * Runs removeEmptyGenres on a new thread and returns at once. Any result reaches the view only
     * through runOnUiThread.
     */
    private void checkAndRemoveUnusedGenres() {

        if (((MainActivity) getActivity()).hasReadPermission()) {
            tagHandler = new TagHandler(getActivity());

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        final int removedGenresCount = tagHandler.removeEmptyGenres();
                        if (removedGenresCount > 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached by the time this runs;
                                    // returning here skips getResources and the snackbar.
                                    if (!isAdded()) {
                                        return;
                                    }

                                    // LENGTH_INDEFINITE keeps the message on screen until the Ok
                                    // action below dismisses it. With two genres removed it reads
                                    // the string resource, a space, then "2".
                                    final Snackbar snackbar = Snackbar.
                                            make(coordinatorLayout, getResources().getString(R.string.fm_genres_removed_unused_genres) + " " + String.valueOf(removedGenresCount), Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction("Ok", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                        }
                                    });
                                    snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.col_main_accent));
                                    snackbar.show();

                                    // initializing cursor
                                    Cursor cursorOld = cursorGenres;
                                    // cursorOld keeps the previous cursor before loadGenreCursor
                                    // overwrites cursorGenres. When an adapter exists,
                                    // changeCursor takes the new cursor; otherwise the old cursor
                                    // is closed here.
                                    loadGenreCursor();
                                    if (cursorAdapterGenres != null) {
                                        cursorAdapterGenres.changeCursor(cursorGenres);
                                        cursorAdapterGenres.notifyDataSetChanged();
                                    } else if (cursorOld != null) {
                                        cursorOld.close();
                                    }

                                }
                            });

                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            };

            // run a thread
            new Thread(runnable).start();
        }
    }
}
