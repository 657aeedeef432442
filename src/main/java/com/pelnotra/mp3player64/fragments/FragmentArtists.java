/*
 * Lists the distinct artists found in the app's songs table and opens an artist dialog when one is
 * tapped. setArtistsInListView queries the cursor only when MainActivity reports read permission,
 * and attaches a scale-in animated adapter on the UI thread. The click handler first shows ads,
 * then reads the artist name from the tapped row. It opens the dialog only if a name was read. The
 * cursor stays open for the view's lifetime and is closed in onDestroyView.
 */
package com.pelnotra.mp3player64.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterArtists;
import com.pelnotra.mp3player64.dialogs.DialogArtist;
import com.pelnotra.mp3player64.utils.Constants;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class FragmentArtists extends AnimationFragment {

    private ListView listViewArtists;
    private CursorAdapterArtists cursorAdapterArtists;
    private Cursor cursorArtists;

    /**
     * Hides the parent's StartAppAd: this instance serves the click handler, while
     * panggilInterstitial uses the parent's.
     */
    private StartAppAd startAppAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artists, container, false);
        startAppAd = new StartAppAd(getActivity());
        listViewArtists = (ListView) view.findViewById(R.id.fm_artists_listview);

        setArtistsInListView();

        listViewArtists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays null if reading the row fails, and a null value skips the dialog below.
                String artist = null;

                startAppAd.showAd();
                startAppAd.loadAd();


                panggilInterstitial();

                try {
                    // The adapter item is the cursor positioned at the tapped row, so the "artist"
                    // column gives that row's name.
                    Cursor cursorArtistRow = (Cursor) cursorAdapterArtists.getItem(position);
                    artist = cursorArtistRow.getString(cursorArtistRow.getColumnIndexOrThrow("artist"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (artist != null) {
                    DialogArtist dialogArtist = DialogArtist.newInstance(artist);
                    dialogArtist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogArtist.show(getActivity().getSupportFragmentManager(), "DialogArtist");
                }
            }
        });
        return view;
    }

    public void setArtistsInListView() {
        // Without read permission the list keeps no adapter.
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                loadArtistCursor();
                // A null or empty cursor leaves the list without an adapter.
                if (cursorArtists != null && cursorArtists.getCount() > 0) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cursorAdapterArtists = new CursorAdapterArtists(getActivity(), cursorArtists);

                                    ScaleInAnimationAdapter mAnimAdapter = new ScaleInAnimationAdapter(cursorAdapterArtists);
                                    mAnimAdapter.setAbsListView(listViewArtists);
                                    listViewArtists.setAdapter(mAnimAdapter);
                                }
                            });
                        }
                    });
                    t.start();
                }
            } catch (Exception | Error ex) {
                ex.printStackTrace();
            }
        }
    }

    private void loadArtistCursor() {
        // The selection string closes the provider's WHERE parenthesis and opens a GROUP BY, so
        // the query becomes "is_music =1 AND artist IS NOT NULL" grouped by artist. The result is
        // one row per named artist, with the "DISTINCT artist" and _id columns, sorted by name
        // without regard to case.
        cursorArtists = getActivity().getContentResolver().query(Constants.SQL_TABLES.SONGS,
                new String[]{"DISTINCT artist", "_id"},
                "is_music =1 AND artist IS NOT NULL) GROUP BY (artist",
                null, "artist COLLATE NOCASE ASC");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is closed with the view and queried again when the view is rebuilt.
        if (cursorArtists != null) {
            cursorArtists.close();
        }
    }
}
