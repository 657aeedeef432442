/*
 * Lists the artists of one genre. newInstance stores the genre id as a string argument.
 * onCreateView parses the id, queries the genre members grouped by artist, and either attaches an
 * adapter and a click listener or shows a "no artist" message. A tap opens DialogArtist for the
 * row's artist name, or shows a toast when the name is null. The cursor stays open while the view
 * exists and is closed in onDestroyView.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterGenreArtist;
import com.pelnotra.mp3player64.dialogs.DialogArtist;

public class FragmentGenreArtist extends Fragment {

    private ListView listGenreArtists;
    private CursorAdapterGenreArtist cursorAdapterGenreArtist;
    private Cursor cursorGenreMembersArtist;

    /**
     * The id is kept as a string and parsed with Long.parseLong in onCreateView, so a non-numeric
     * value throws NumberFormatException there.
     */
    public static FragmentGenreArtist newInstance(String genreId) {
        FragmentGenreArtist f = new FragmentGenreArtist();
        Bundle args = new Bundle();
        args.putString("genreId", genreId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_genre_artists, container, false);
        // fonttyang akan diterapkan
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext()
                .getResources().getString(R.string.font_general));
        // ID GENRE ARTIS
        String mGenreId = getArguments().getString("genreId");
        // Inisialisasi Pandangan
        listGenreArtists = (ListView) v.findViewById(R.id.fm_genre_artist_listview);
        // Inisialisasi kursor
        loadGenreMembersCursor(Long.parseLong(mGenreId));
        // Ketika Ada Artis
        if (cursorGenreMembersArtist != null && cursorGenreMembersArtist.getCount() > 0) {
            // The adapter is attached in a task posted to the main looper, after onCreateView
            // returns. The listener below is set at once but only fires after rows exist.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    cursorAdapterGenreArtist = new CursorAdapterGenreArtist(getActivity(),
                            cursorGenreMembersArtist);
                    listGenreArtists.setAdapter(cursorAdapterGenreArtist);
                }
            });
            listGenreArtists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the cursor at the tapped row, so the "artist" column belongs
                    // to that row.
                    Cursor cursorGenreArtistRow = (Cursor) cursorAdapterGenreArtist
                            .getItem(position);
                    // Menunjukkan Dailog Artis
                    String memberArtist = cursorGenreArtistRow.getString(cursorGenreArtistRow
                            .getColumnIndexOrThrow("artist"));
                    // A null name shows a toast instead of a dialog.
                    if (memberArtist != null) {
                        DialogArtist dialogArtist = DialogArtist.newInstance(memberArtist);
                        dialogArtist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                        dialogArtist.show(getActivity().getSupportFragmentManager(), "DialogArtist");
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.fm_songs_artist_not_found), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Ketika Tidak Ada Artis
            TextView txtNoSongs = (TextView) v.findViewById(R.id.fm_genre_artist_no_artist);
            // The font is set only on the empty-state message.
            txtNoSongs.setTypeface(tf);
            txtNoSongs.setVisibility(View.VISIBLE);
            // The list is hidden so the message takes its place.
            listGenreArtists.setVisibility(View.GONE);
        }
        return v;
    }

    private void loadGenreMembersCursor(long genreId) {
        // Pertanyaan URI ID Genre
        Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);

        String[] memberProjection = {
                MediaStore.Audio.Genres.Members._ID,
                // Mendapatkan Group Artis
                MediaStore.Audio.Genres.Members.ARTIST
        };

        // Gunakan Kursor yang Di Tentukan
        cursorGenreMembersArtist = getActivity().getContentResolver().query(membersUri, memberProjection,
                "artist IS NOT NULL) GROUP BY (artist",
                null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is closed with the view; the next onCreateView queries it again.
        if (cursorGenreMembersArtist != null) {
            cursorGenreMembersArtist.close();
        }
    }
}
