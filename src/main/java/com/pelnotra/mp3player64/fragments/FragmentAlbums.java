/*
 * Shows the device's albums in a grid and opens an album dialog when one is tapped. onCreateView
 * inflates the layout and creates the CursorHandler, then setAlbumsInGrid fills the grid from the
 * albums cursor. It does this only when MainActivity reports read permission, attaching a scale-in
 * animated adapter on the UI thread. A tap shows ads, then reads the album id from the tapped row
 * for the dialog. The cursor stays open for as long as the view exists and is closed in
 * onDestroyView.
 */
package com.pelnotra.mp3player64.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterAlbums;
import com.pelnotra.mp3player64.dialogs.DialogAlbum;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class FragmentAlbums extends AnimationFragment {
    private GridView gridView;
    private CursorAdapterAlbums cursorAdapterAlbums;
    private CursorHandler cursorHandler;
    private Cursor cursorAlbums;

    /**
     * This field hides the one in AnimationFragment: this instance serves the click handler, while
     * panggilInterstitial uses the parent's own instance.
     */
    private StartAppAd startAppAd;

    public FragmentAlbums() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        cursorHandler = new CursorHandler(getActivity());
        startAppAd = new StartAppAd(getActivity());

        gridView = (GridView) view.findViewById(R.id.fragment_album_grid);
        setAlbumsInGrid();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap therefore shows a StartApp ad from this object and another through
                // panggilInterstitial, both before the dialog opens.
                startAppAd.showAd();
                startAppAd.loadAd();


                 //startapp dan admob
                panggilInterstitial();

                // The adapter returns the cursor moved to the tapped position, so the _ID column
                // gives that album's id.
                Cursor cursorAlbumRow = (Cursor) cursorAdapterAlbums.getItem(position);
                String albumId = cursorAlbumRow.getString(cursorAlbumRow.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));

                try {
                    DialogAlbum dialogAlbum = DialogAlbum.newInstance(albumId);
                    dialogAlbum.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogAlbum.show(getActivity().getSupportFragmentManager(), "DialogAlbum");
                } catch (Exception | Error ex) {
                    ex.printStackTrace();
                }
            }
        });

        return view;
    }

    // Mengatur Adapter Album
    public void setAlbumsInGrid() {
        // Without read permission the grid gets no adapter and stays empty.
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                cursorAlbums = cursorHandler.loadAlbumsCursor();

                // A null or empty cursor also leaves the grid without an adapter.
                if (cursorAlbums != null && cursorAlbums.getCount() > 0) {
                    // The cursor is queried on the calling thread above; the worker thread only
                    // posts back to the UI thread, where the adapter has to be attached.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cursorAdapterAlbums = new CursorAdapterAlbums(getActivity(), cursorAlbums);

                                    ScaleInAnimationAdapter mAnimAdapter = new ScaleInAnimationAdapter(cursorAdapterAlbums);
                                    mAnimAdapter.setAbsListView(gridView);
                                    gridView.setAdapter(mAnimAdapter);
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is closed together with the view because the adapter reads from it; it is
        // queried again on the next onCreateView.
        if (cursorAlbums != null) {
            cursorAlbums.close();
        }
    }
}
