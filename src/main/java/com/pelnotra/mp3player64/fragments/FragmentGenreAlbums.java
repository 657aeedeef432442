/*
 * Shows the albums of one genre as a grid. newInstance stores the genre id as a string argument.
 * onCreateView parses the id, queries the genre members grouped by album, and then either attaches
 * the adapter and a click listener or shows a "no albums" message. A tap opens DialogAlbum for the
 * row's album_id, or shows a toast if the id is null. The cursor is closed in onDestroyView.
 */
package com.pelnotra.mp3player64.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterGenreAlbums;
import com.pelnotra.mp3player64.dialogs.DialogAlbum;

public class FragmentGenreAlbums extends Fragment {

    private GridView gridViewGenreAlbums;
    private CursorAdapterGenreAlbums cursorAdapterGenreAlbums;
    private Cursor cursorGenreMembersAlbums;

    /**
     * The id is kept as a string and later parsed with Long.parseLong, so a non-numeric value
     * makes onCreateView throw NumberFormatException.
     */
    public static FragmentGenreAlbums newInstance(String genreId) {
        FragmentGenreAlbums f = new FragmentGenreAlbums();
        Bundle args = new Bundle();
        args.putString("genreId", genreId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_genre_albums, container, false);
        // Fontyang Akan Diterapkan
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext()
                .getResources().getString(R.string.font_general));
        // ID Genre Album
        String mGenreId = getArguments().getString("genreId");
        // Inisialisasi Pandangan
        gridViewGenreAlbums = (GridView) v.findViewById(R.id.fm_genre_albums_grid);
        // Inisialisasi Kursor
        loadGenreMembersCursor(Long.parseLong(mGenreId));
        // Ketika Ada Album
        if (cursorGenreMembersAlbums != null && cursorGenreMembersAlbums.getCount() > 0) {
            // Attaching the adapter is posted to the main looper, so it runs after onCreateView
            // returns. The click listener is set at once but can only fire after items exist.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    cursorAdapterGenreAlbums = new CursorAdapterGenreAlbums(
                            getActivity(), cursorGenreMembersAlbums);
                    gridViewGenreAlbums.setAdapter(cursorAdapterGenreAlbums);
                }
            });
            gridViewGenreAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the cursor moved to the tapped row, so album_id belongs to
                    // that album.
                    Cursor cursorGenreAlbumsRow = (Cursor)
                            cursorAdapterGenreAlbums.getItem(position);
                    // Menunjukkan Dialog Album
                    String memberAlbumId = cursorGenreAlbumsRow.getString(cursorGenreAlbumsRow
                            .getColumnIndexOrThrow("album_id"));
                    // A null album id shows a toast instead of a dialog.
                    if (memberAlbumId != null) {
                        DialogAlbum dialogAlbum = DialogAlbum.newInstance(memberAlbumId);
                        dialogAlbum.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                        dialogAlbum.show(getActivity().getSupportFragmentManager(), "DialogAlbum");
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.fm_songs_album_not_found), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Ketika Tidak Ada Album
            TextView txtNoSongs = (TextView) v.findViewById(R.id.fm_genre_albums_no_albums);
            // The font is applied only to the empty-state message.
            txtNoSongs.setTypeface(tf);
            txtNoSongs.setVisibility(View.VISIBLE);
            // The grid is hidden so the message takes its place.
            gridViewGenreAlbums.setVisibility(View.GONE);
        }
        return v;
    }

    private void loadGenreMembersCursor(long genreId) {
        // Pertanyaan Uri Berdasarkan ID Genre
        Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        String[] memberProjection = {
                MediaStore.Audio.Genres.Members._ID,
                // Mendapatkan Album Grup
                MediaStore.Audio.Genres.Members.ALBUM,
                MediaStore.Audio.Genres.Members.ALBUM_ID
        };
        // Gunakan Kursor Yang Disetel
        cursorGenreMembersAlbums = getActivity().getContentResolver().query(membersUri, memberProjection,
                "album IS NOT NULL) GROUP BY (album",
                null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is closed together with the view because the adapter reads from it.
        if (cursorGenreMembersAlbums != null) {
            cursorGenreMembersAlbums.close();
        }
    }
}
