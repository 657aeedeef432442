/*
 * Lists the device's playlists in a grid and opens playlist dialogs from it. onCreateView inflates
 * the layout, applies one asset font to three labels, fills the grid through setPlaylistsInGrid
 * and wires four click targets. setPlaylistsInGrid queries the content resolver into
 * cursorPlaylists, then builds a new adapter on the UI thread and closes the cursor the grid used
 * before. The recently played, last added and new playlist rows each check read permission through
 * MainActivity before opening a dialog. onDestroyView closes the latest cursor.
 */
package com.pelnotra.mp3player64.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterPlaylists;
import com.pelnotra.mp3player64.dialogs.DialogNewPlaylist;
import com.pelnotra.mp3player64.dialogs.DialogPlaylist;
import com.pelnotra.mp3player64.utils.Constants;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class FragmentPlaylists extends AnimationFragment {

    /**
     * Replaced on every refresh; setPlaylistsInGrid reads its cursor before replacing it so that
     * cursor can be closed.
     */
    private CursorAdapterPlaylists cursorAdapterPlaylists;
    /**
     * Holds the latest query result, or null if the query returned none; onDestroyView closes it.
     */
    private Cursor cursorPlaylists;
    private GridView gridView;
    private StartAppAd startAppAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        // A new ad object is made each time the view is created and is used only by the grid's
        // item clicks.
        startAppAd = new StartAppAd(getActivity());

        // The font's asset path comes from a string resource and is loaded again on every view
        // creation.
        Typeface tf = Typeface.createFromAsset(
                getActivity().getAssets(),
                getActivity().getResources().getString(R.string.font_general));

        TextView txtLastPlayed = (TextView) view.findViewById(R.id.fragment_playlists_recently);
        txtLastPlayed.setTypeface(tf);

        TextView txtNewPlaylist = (TextView) view.findViewById(R.id.fragment_playlists_txt_add);
        txtNewPlaylist.setTypeface(tf);

        TextView txtLastAdded = (TextView) view.findViewById(R.id.fragment_playlists_txt_added);
        txtLastAdded.setTypeface(tf);

        gridView = (GridView) view.findViewById(R.id.fragment_playlist_grid);

        // The item listener reads cursorAdapterPlaylists when a tap happens, so it sees whichever
        // adapter the latest refresh set.
        setPlaylistsInGrid();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // The ad is shown and then reloaded for the next tap, before the dialog opens.
                startAppAd.showAd();
                startAppAd.loadAd();
                panggilInterstitial();
                // getItem is cast to a Cursor, and its _ID column, read as a string, names the
                // playlist that the dialog opens in "Playlist" mode.
                Cursor cursorPlaylistRow = (Cursor) cursorAdapterPlaylists.getItem(position);
                DialogPlaylist dialogPlaylist = DialogPlaylist.newInstance(
                        cursorPlaylistRow.getString(cursorPlaylistRow.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)),
                        "Playlist");
                dialogPlaylist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogPlaylist.show(getActivity().getSupportFragmentManager(), "DialogPlaylist");
            }
        });

        LinearLayout layoutRecently = (LinearLayout) view.findViewById(R.id.fragment_playlist_layout_recently);
        layoutRecently.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be MainActivity. Without read permission
                // the user only gets a toast.
                if (((MainActivity) getActivity()).hasReadPermission()) {
                    // No playlist id is passed; the "RecentlyPlayed" mode alone selects what the
                    // dialog shows.
                    DialogPlaylist dialogPlaylist = DialogPlaylist.newInstance(null, "RecentlyPlayed");
                    dialogPlaylist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogPlaylist.show(getActivity().getSupportFragmentManager(), "DialogPlaylist");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.main_permission_denied), Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout layoutNewPlaylist = (LinearLayout) view.findViewById(R.id.fragment_playlist_add_field);
        layoutNewPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((MainActivity) getActivity()).hasReadPermission()) {
                    // "Empty" is passed to the dialog as its only argument.
                    DialogNewPlaylist dialogNewPlaylist = DialogNewPlaylist.newInstance("Empty");
                    dialogNewPlaylist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    // Shown through the fragment's own manager, while the other dialogs use the
                    // activity's support manager.
                    dialogNewPlaylist.show(getFragmentManager(), "DialogNewPlaylist");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.main_permission_denied), Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout layoutLastAdded = (LinearLayout) view.findViewById(R.id.fragment_playlist_layout_last_added);
        layoutLastAdded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((MainActivity) getActivity()).hasReadPermission()) {
                    // As with recently played, a null id with the "LastAdded" mode.
                    DialogPlaylist dialogPlaylist = DialogPlaylist.newInstance(null, "LastAdded");
                    dialogPlaylist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogPlaylist.show(getActivity().getSupportFragmentManager(), "DialogPlaylist");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.main_permission_denied), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    public void setPlaylistsInGrid() {
        // Without permission nothing is queried and the grid keeps its current adapter.
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                // The query runs synchronously on the calling thread. Only the adapter swap is
                // posted.
                loadPlaylistCursor();

                // A null cursor from the resolver leaves the grid untouched.
                if (cursorPlaylists != null) {
                    // The worker thread only posts the swap back to the UI thread, where view
                    // changes must happen.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The old cursor is captured before the adapter is replaced,
                                    // so it is closed only after the grid stops using it.
                                    Cursor cursorOld = cursorAdapterPlaylists != null ? cursorAdapterPlaylists.getCursor() : null;
                                    cursorAdapterPlaylists = new CursorAdapterPlaylists(getActivity(), cursorPlaylists);
                                    // The animation adapter wraps the playlist adapter and is
                                    // given the grid before it is set on the grid.
                                    ScaleInAnimationAdapter mAnimAdapter = new ScaleInAnimationAdapter(cursorAdapterPlaylists);
                                    mAnimAdapter.setAbsListView(gridView);
                                    gridView.setAdapter(mAnimAdapter);
                                    // The cursor is not closed when it is the same object as the
                                    // new one, since the new adapter still reads it.
                                    if (cursorOld != null && cursorOld != cursorPlaylists) {
                                        cursorOld.close();
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

    }

    private void loadPlaylistCursor() {
        // A null selection, null arguments and a null sort order return every row of the playlists
        // table in the provider's default order.
        cursorPlaylists = getActivity().getContentResolver().query(
                Constants.SQL_TABLES.PLAYLISTS,
                Constants.SQL_PROJECTION.PLAYLISTS_COLS,
                null,
                null,
                null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the latest cursor is closed here. Earlier ones were closed when a refresh replaced
        // them.
        if (cursorPlaylists != null) {
            cursorPlaylists.close();
        }
    }
}
