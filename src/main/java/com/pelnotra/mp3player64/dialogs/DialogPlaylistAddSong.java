/*
 * Lists the stored playlists in a full-screen grid; tapping one adds either a single song
 * (audioId) or every song of an album (albumId) to it. The playlists cursor is loaded in
 * onCreateView and handed to the grid's adapter in a posted task. The click handler reads the
 * chosen row's "_id" and "name" through that adapter, and onDestroyView closes the cursor. If both
 * ids are given, both additions run on the same tap.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterPlaylists;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PlaylistHandler;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

/**
 * This class is a dialog that shows a list of playlists to add a song or an album to.
 */
public class DialogPlaylistAddSong extends DialogFragment {

    /**
     * Assigned only inside the posted task, and only when at least one playlist exists. The click
     * handler reads it.
     */
    private CursorAdapterPlaylists cursorAdapterPlaylists;
    /**
     * The adapter reads rows from this cursor while the view exists, so it stays open until
     * onDestroyView.
     */
    private Cursor cursorPlaylists;

    private CursorHandler cursorHandler;
    private PlaylistHandler playlistHandler;

    /**
     * Both are parsed with Integer.parseInt when used, so they must be numeric text. Either may be
     * null, which skips that kind of addition.
     */
    private String mAudioId;
    private String mAlbumId;

    /**
     * Instance of a dialog fragment, called on from outside the class.
     * @param audioId pass in the audioId.
     * @param albumId pass in null, or the album id to add the whole album.
     * @return Returns a fragment.
     */
    public static DialogPlaylistAddSong newInstance(String audioId, String albumId) {

        // Both values go into the arguments bundle so they are still there if the fragment is
        // recreated.
        DialogPlaylistAddSong f = new DialogPlaylistAddSong();

        Bundle args = new Bundle();
        args.putString("audioId", audioId);
        args.putString("albumId", albumId);

        f.setArguments(args);

        return f;
    }

    /**
     * This method needs to be overridden in order to show a full screen dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Same full-screen, frameless window setup as the playlist dialog; skipped when the
        // fragment has no dialog.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Standard method to create a dialog.
     * @param savedInstanceState savedInstanceState.
     * @return returns the dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No methods are overridden; the theme comes from getTheme.
        return new Dialog(getActivity(), getTheme()){
        };
    }

    /**
     * Standard method that sets the view of the dialog.
     * @param inflater inflater to be used.
     * @param container User defined UI if it should be revealed.
     * @param savedInstanceState savedInstanceState.
     * @return returns a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.dialog_playlist_add_song, container, false);

        playlistHandler = new PlaylistHandler(getActivity());
        cursorHandler = new CursorHandler(getActivity());

        mAudioId = getArguments().getString("audioId");
        mAlbumId = getArguments().getString("albumId");

        // Set typeface.
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets()
                , v.getContext().getResources().getString(R.string.font_general));
        TextView txtHeader = (TextView) v.findViewById(R.id.dg_playlist_add_song_header);
        txtHeader.setTypeface(tf);

        ImageButton btnClose = (ImageButton) v.findViewById(R.id.dg_playlist_add_song_cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final GridView gridView = (GridView) v.findViewById(R.id.dg_playlist_add_song_grid);
        cursorPlaylists = cursorHandler.loadPlaylistsCursor();

        // With no playlists the grid gets no adapter and stays empty.
        if (cursorPlaylists != null && cursorPlaylists.getCount() > 0) {

            // The Handler uses the calling thread's looper, so the adapter is built and attached
            // after onCreateView has returned.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    cursorAdapterPlaylists = new CursorAdapterPlaylists(getActivity(), cursorPlaylists);
                    ScaleInAnimationAdapter mAnimAdapter = new ScaleInAnimationAdapter(cursorAdapterPlaylists);
                    mAnimAdapter.setAbsListView(gridView);
                    gridView.setAdapter(mAnimAdapter);
                }
            });
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItem returns the shared cursor moved to the tapped row, so the id and name
                // are read before anything else moves it.
                Cursor cursorPlaylistRow = (Cursor) cursorAdapterPlaylists.getItem(position);
                final long playlistId = cursorPlaylistRow.getLong(cursorPlaylistRow.getColumnIndexOrThrow("_id"));
                String playlistName = cursorPlaylistRow.getString(cursorPlaylistRow.getColumnIndexOrThrow("name"));

                if (mAudioId != null) {
                    // The dialog closes only if the song was added. On failure it stays open so
                    // another playlist can be chosen.
                    if (playlistHandler.addSongToPlaylist(playlistId, Integer.parseInt(mAudioId))) {
                        dismiss();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.dg_handler_add_song_ok) + " " + playlistName, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.dg_handler_svtplay_err), Toast.LENGTH_SHORT).show();
                    }
                }

                if (mAlbumId != null) {
                    // The album's songs are added in a posted task. The dialog dismisses and shows
                    // its toast right away, without waiting for the task or checking each result.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Cursor cursorAlbumSongs = cursorHandler.loadAlbumSongsCursor(mAlbumId);

                            if (cursorAlbumSongs != null && cursorAlbumSongs.getCount() > 0) {
                                // The count check guarantees a first row, so the do-while visits
                                // each row exactly once. For a 10-track album that is 10
                                // addSongToPlaylist calls.
                                cursorAlbumSongs.moveToFirst();
                                do {
                                    String audioId = cursorAlbumSongs.getString(cursorAlbumSongs.getColumnIndexOrThrow("_id"));
                                    playlistHandler.addSongToPlaylist(playlistId, Integer.parseInt(audioId));

                                } while (cursorAlbumSongs.moveToNext());
                            }
                            // Closed after the loop, and also when non-null but empty.
                            if (cursorAlbumSongs != null) {
                                cursorAlbumSongs.close();
                            }
                        }
                    });

                    dismiss();
                    // The album message and the playlist name are joined with no space between
                    // them.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.dg_handler_add_album_ok) + playlistName, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // The cursor is closed after super.onDestroyView, once the grid that reads it is gone.
        super.onDestroyView();
        if (cursorPlaylists != null) {
            cursorPlaylists.close();
        }
    }
}
