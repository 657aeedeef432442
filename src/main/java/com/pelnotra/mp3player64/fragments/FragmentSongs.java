/*
 * Shows the device's music files from the media store in a searchable, sortable list, with a count
 * of matching titles. A filter built from the search text and two preference switches, plus a sort
 * order loaded from preferences, drive a direct content-resolver query whose cursor feeds the list
 * adapter. A loader with the same filter runs in parallel and only updates the counter text.
 * Tapping a row hands the library list to the music service and plays the matching song, while a
 * long press opens an actions dialog for that song.
 */
package com.pelnotra.mp3player64.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterUserSongs;
import com.pelnotra.mp3player64.dialogs.DialogActions;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.ListType;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.widget.ClearableEditText;

/** SONGS */

public class FragmentSongs extends AnimationFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the one loader this fragment uses; onCreateLoader builds a loader only for this id.
     */
    private static final int URL_LOADER = 0;

    private TextView textViewCounter;
    private ClearableEditText edtSearchSongs;
    private ListView listView;

    private PreferenceHandler preferenceHandler;

    /**
     * Cursor from the direct query in modifyCursor; it is either held by the adapter or closed
     * before the next query.
     */
    private Cursor cursorSongs;
    /**
     * Recreated on every list refresh; its cursor is compared with cursorSongs to decide which
     * cursor to close.
     */
    private CursorAdapterUserSongs cursorAdapterUserSongs;

    /**
     * Taken from MainActivity and fetched again on each tap, so a tap uses the activity's current
     * service reference.
     */
    private MusicService mService;

    private StartAppAd startAppAd;

    /**
     * SQL selection rebuilt from scratch by modifyFilterSettings before every query, so optional
     * conditions never pile up.
     */
    private String filter = "";
    /**
     * Raw search text; it is wrapped in % signs for each LIKE argument.
     */
    private String filterText = "";
    /**
     * Bind values for the placeholders in filter, in the same order: three LIKE values, then the
     * optional artist and duration values.
     */
    private List<String> filterArgs;
    /**
     * Full ORDER BY clause such as TITLE COLLATE NOCASE ASC; it is compared as a string in the
     * sort dialog's switch.
     */
    private String sortOrder;
    /**
     * Resource id of the highlighted sort button; it is read by the next button click to switch
     * the old highlight off.
     */
    private int buttonIdChecked;

    /**
     * Runs before onCreateView, so preferenceHandler exists when onCreateView applies the saved
     * sort order and builds the filter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Musicservice instanzieren
        mService = ((MainActivity) getActivity()).getMusicService();

        // PreferenceHandler instanzieren
        preferenceHandler = new PreferenceHandler(getActivity());

        startAppAd = new StartAppAd(getActivity());
    }

    /**
     * Inflates the layout, wires the search field, sort button and list listeners, and runs the
     * first query through updateUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs, container, false);
        
        /** SCHRIFTART */
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_general));

        /** COUNTER AUSGABE */
        textViewCounter = (TextView) view.findViewById(R.id.fragment_songs_counter);
        textViewCounter.setTypeface(tf);

        /** SUCHFELD INITIALISIEREN */
        edtSearchSongs = (ClearableEditText) view.findViewById(R.id.fragment_songs_search);
        edtSearchSongs.setTypeface(tf);
        
        /** DIALOG SORTORDER */
        ImageButton btnSortOrder = (ImageButton) view.findViewById(R.id.fragment_songs_more);
        btnSortOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sortOrderDialog();
            }

        });

        /** LISTVIEW EINBINDEN */
        listView = (ListView) view.findViewById(R.id.fragment_songs_listview);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // --> Damit beim drücken
                                                                    // kein heller Hint erscheint
        
        /** GESPEICHERTE SORTIERUNG ANWENDEN (untere Methode dann updateUI) */
        setSavedSortOrder();
        
        // Needs setSavedSortOrder to have run first: the query and the sort dialog's switch both
        // use sortOrder, and the switch would throw on null.
        updateUI();

        /**
         * LISTVIEW OnClickListener : Beim Antippen eines Eintrags wird der
         * gewählte Song abgespielt
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // Refetched here so a service that was still null in onCreate can be used once the
                // activity has it.
                mService = ((MainActivity) getActivity()).getMusicService();

                // The adapter moves its cursor to the tapped position, so the id read below
                // belongs to that row.
                Cursor cursor = (Cursor) cursorAdapterUserSongs.getItem(position);
                // Ad calls come before playback; showAd displays a StartApp ad and loadAd then
                // fetches the next one.
                panggilInterstitial();
                startAppAd.showAd();
                startAppAd.loadAd();
                // The media-store id is the only link between the row and the Song objects in the
                // service's list.
                int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));

                // If the service is still null, the tap starts nothing.
                if (mService != null) {
                    // The Handler is created on the UI thread, so the playback work runs later on
                    // the main looper rather than inside the click callback.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                // Song-Liste festlegen, falls die Liste noch
                                // Null ist (Song ohne Neustart
                                // gespielt), oder falls die Liste bis jetzt
                                // nicht auf "ListType.LIBRARY"
                                // gesetzt wurde (Bsp. Playlist gespielt)
                                if (mService.getPlayingListType() == null
                                        || mService.getPlayingListType() != ListType.LIBRARY) {

                                    // Any list type other than LIBRARY, null included, is replaced
                                    // with a copy of the full user song list. The copy keeps the
                                    // service's user list separate from the playing list.
                                    mService.setPlayingSongList(new ArrayList<>(mService.getUserSongList()), ListType.LIBRARY);

                                }

                                List<Song> playingSongList = mService.getPlayingSongList();

                                // Matches by id rather than by row position, because the visible
                                // list is filtered and sorted while the playing list is not.
                                for (int i = playingSongList.size() - 1; i >= 0; i--) {

                                    // Each match sets the index and plays, so an id found twice
                                    // plays twice and ends on the lower index. With no match,
                                    // nothing plays.
                                    if (playingSongList.get(i).getID() == audioId) {

                                        // ausgewählte Position/Song festlegen
                                        mService.setSongIndex(i);
                                        // Song abspielen
                                        mService.playSong();
                                    }
                                }
                            } catch (Exception | Error e) {
                                // Any failure in the playback step is only logged, so the keyboard
                                // step below still runs.
                                e.printStackTrace();
                            }

                            // Hides the soft keyboard the search field may have opened, so the
                            // list is not covered once a song starts.
                            try {
                                // Tastatur des Suchfelds ausblenden
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edtSearchSongs.getWindowToken(), 0);

                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        /**
         * LISTVIEW ON LONG-CLICK OnItemLongClickListener
         */
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same id lookup as the tap handler; the cursor is positioned by getItem.
                Cursor cursor = (Cursor) cursorAdapterUserSongs.getItem(position);
                int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));

                // Dialog öffnen
                try {
                    // The tag tells the dialog which screen opened it; the last argument is passed
                    // as null here.
                    DialogActions dialogActions = DialogActions.newInstance(audioId, "FragmentSongs", null);
                    dialogActions.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogActions.show(getActivity().getSupportFragmentManager(), "DialogActions");
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                
                // Returning true consumes the long press, so the normal click handler does not
                // also play the song.
                return true;
            }

        });

        /** ON-TEXTCHANGE LISTENER */
        edtSearchSongs.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke triggers a full requery and a new adapter through
                // onQueryTextChange.
                onQueryTextChange(s.toString()); // Wird im Loader abgefragt und Liste aktualisert
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
            
        });

        return view;
    }

    /**
     * Uses the same filter, arguments and sortOrder as modifyCursor. Any id other than URL_LOADER
     * returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
            case URL_LOADER:
                // Refreshes filter and filterArgs so the loader's query matches the current search
                // text and preference switches.
                modifyFilterSettings();
                cursorLoader = new CursorLoader(getActivity(), Constants.SQL_TABLES.SONGS, Constants.SQL_PROJECTION.AUDIO_COLS_ALL, filter,
                        filterArgs.toArray(new String[filterArgs.size()]), sortOrder);
                break;
        }
        return cursorLoader;
    }

    /**
     * The loaded cursor only sets the counter; the list is filled from cursorSongs instead.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A zero count and a null cursor both fall through to the empty-list text.
        if (data != null && data.getCount() > 0) {            
            String count = String.valueOf(data.getCount());
            textViewCounter.setText(count);
        } else {
            textViewCounter.setText(getResources().getString(R.string.fm_songs_empty_list));
        }
    }

    /**
     * Empty because the loader's cursor is never handed to an adapter, so no reference to it has
     * to be dropped.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Does nothing without read permission. Otherwise it queries synchronously, starts or restarts
     * the counter loader, and then swaps the list adapter, in that order.
     */
    public void updateUI() {

        // Cursor "Songs" update und in 'Adapter' setzen
        if (((MainActivity) getActivity()).hasReadPermission()) {
            
            // Cursor Liste aktualisieren
            modifyCursor(sortOrder);
            
            // Liste neuladen
            Loader<Cursor> loader = getLoaderManager().getLoader(URL_LOADER); // Erkennt automatisch ob der Loader fehlt
            // initLoader is used the first time and restartLoader after that; restartLoader
            // discards the old query so the new filter and sort order take effect.
            if (loader == null) { // Falls kein Loader ist wird ein neuer initialisisert
                getLoaderManager().initLoader(URL_LOADER, null, this);
            } else { // ansonsten der Loader "Restartet"
                getLoaderManager().restartLoader(URL_LOADER, null, this);
            }

            // Liste neuladen
            setSongListView();

        }
    }

    /**
     * Setzt Cursor in die ListView
     */
    private void setSongListView() {
        
        // Exceptions thrown while starting the thread are only logged, and the list keeps its old
        // adapter.
        try {
            // A query that returned null leaves the current adapter and list unchanged.
            if (cursorSongs != null) {
                
                // Adapter mit dem 'SongList' Cursor im UI Thread setzen
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Adapter and ListView changes must happen on the UI thread, so the work
                        // is posted there from the background thread.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The old cursor is saved before the adapter is replaced, so it
                                // can be closed once the list no longer shows it.
                                Cursor cursorOld = cursorAdapterUserSongs != null ? cursorAdapterUserSongs.getCursor() : null;

                                // Cursor in "CursorAdapterUserSongs"
                                cursorAdapterUserSongs = new CursorAdapterUserSongs(getActivity(), cursorSongs);

                                // "CursorAdapterUserSongs" mit Animation
                                ScaleInAnimationAdapter mAnimAdapter = new ScaleInAnimationAdapter(cursorAdapterUserSongs);
                                mAnimAdapter.setAbsListView(listView);

                                // Listview initialisieren
                                listView.setAdapter(mAnimAdapter);
                                // The check skips closing when the new adapter wraps the same
                                // cursor object, which would otherwise close the data it is about
                                // to show.
                                if (cursorOld != null && cursorOld != cursorSongs) {
                                    cursorOld.close();
                                }
                            }
                        });
                    }
                }).start();

            }
        } catch (Exception | Error e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Rebuilds the filter and then runs the query on the calling thread. That is the UI thread in
     * every call shown, and the result replaces cursorSongs.
     */
    private void modifyCursor(String sort) {
        modifyFilterSettings();
        // a cursor no adapter holds (yet) is closed here, the adapter's one when it is replaced
        if (cursorSongs != null && (cursorAdapterUserSongs == null || cursorAdapterUserSongs.getCursor() != cursorSongs)) {
            cursorSongs.close();
        }
        // The result can be null; setSongListView checks for that before building an adapter.
        cursorSongs = getActivity().getContentResolver().query(Constants.SQL_TABLES.SONGS, Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                filter, filterArgs.toArray(new String[filterArgs.size()]), sort);
    }

    /**
     * Builds a selection limited to music files whose title, album or artist contains the search
     * text, with the two optional preference conditions added after it.
     */
    private void modifyFilterSettings() {
        filter = Media.IS_MUSIC + " =1" + " AND ( " + Media.TITLE + " LIKE ? OR " + Media.ALBUM + " LIKE ? OR " + Media.ARTIST + " LIKE ? )";
        filterArgs = new ArrayList<String>();
        // Example: search text "ab" gives three values of "%ab%". Empty text gives "%%", which
        // matches any non-null value. A % or _ typed by the user also acts as a wildcard.
        filterArgs.add("%" + filterText + "%");
        filterArgs.add("%" + filterText + "%");
        filterArgs.add("%" + filterText + "%");

        // HIDE UNKNOWN
        if (preferenceHandler.getSqlFilterHideUnknown()) {
            // The extra condition and its value are appended together, so each placeholder keeps
            // its matching bind value.
            filter += " AND " + Media.ARTIST + " !=? ";
            filterArgs.add("<unknown>");
        }

        // HIDE SMALL TRACKS
        if (preferenceHandler.getSqlFilterHideSmallTracks()) {
            // The threshold from preferences is bound as a string. With both switches on, the
            // selection has five placeholders and five values.
            filter += " AND " + Media.DURATION + " >=? ";
            filterArgs.add(String.valueOf(preferenceHandler.getSqlFilterHideSmallTracksLowerAs()));
        }
    }
    
    private void setSavedSortOrder() {
        // With no saved order, the list falls back to title ascending, case-insensitive. That is
        // also the order the dialog's default case highlights.
        sortOrder = preferenceHandler.getSQLSortOrder() != null ? preferenceHandler.getSQLSortOrder() : Media.TITLE + " COLLATE NOCASE ASC";
    }
    
    /**
     * DIALOG SORT ORDER
     */
    private void sortOrderDialog() {
        // Builds a full-screen, title-less dialog with eight sort buttons, a save button and a
        // close area.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogGeneral);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sortorder);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button button0 = (Button) dialog.findViewById(R.id.dg_sort_btn_0);
        Button button1 = (Button) dialog.findViewById(R.id.dg_sort_btn_1);
        Button button2 = (Button) dialog.findViewById(R.id.dg_sort_btn_2);
        Button button3 = (Button) dialog.findViewById(R.id.dg_sort_btn_3);
        Button button4 = (Button) dialog.findViewById(R.id.dg_sort_btn_4);
        Button button5 = (Button) dialog.findViewById(R.id.dg_sort_btn_5);
        Button button6 = (Button) dialog.findViewById(R.id.dg_sort_btn_6);
        Button button7 = (Button) dialog.findViewById(R.id.dg_sort_btn_7);
        Button buttonSave = (Button) dialog.findViewById(R.id.dg_sort_btn_save);
        LinearLayout layoutClose = (LinearLayout) dialog.findViewById(R.id.dg_sortorder_close);

        // AKTIVEN BUTTON ID HERAUSFINDEN
        switch (sortOrder) {
            // Each case matches one exact string that the button handlers below assign. A saved
            // order written some other way falls to the default and highlights button 0.
            case Media.TITLE + " COLLATE NOCASE ASC":
                buttonIdChecked = R.id.dg_sort_btn_0;
                break;
            case Media.TITLE + " COLLATE NOCASE DESC":
                buttonIdChecked = R.id.dg_sort_btn_1;
                break;
            case Media.ARTIST + " COLLATE NOCASE ASC":
                buttonIdChecked = R.id.dg_sort_btn_2;
                break;
            case Media.ARTIST + " COLLATE NOCASE DESC":
                buttonIdChecked = R.id.dg_sort_btn_3;
                break;
            case Media.ALBUM + " COLLATE NOCASE ASC":
                buttonIdChecked = R.id.dg_sort_btn_4;
                break;
            case Media.ALBUM + " COLLATE NOCASE DESC":
                buttonIdChecked = R.id.dg_sort_btn_5;
                break;
            case Media.DURATION + " COLLATE NOCASE ASC":
                buttonIdChecked = R.id.dg_sort_btn_6;
                break;
            case Media.DURATION + " COLLATE NOCASE DESC":
                buttonIdChecked = R.id.dg_sort_btn_7;
                break;
            default:
                buttonIdChecked = R.id.dg_sort_btn_0;
                break;
        }

        // EINLADEN VOR AKTIV/DEAKTIV BUTTON (OPTISCHES)
        for (int i = 0; i < 8; i++) {
            // Looks up each button id by its name, dg_sort_btn_0 to dg_sort_btn_7, so the loop
            // only highlights correctly while the layout keeps those eight names.
            int id = getResources().getIdentifier("dg_sort_btn_" + i, "id", getActivity().getPackageName());
            Button button = (Button) dialog.findViewById(id);

            // Only the active button is restyled; the other seven keep the layout's default look.
            if (id == buttonIdChecked) {
                button.setBackgroundResource(R.drawable.dg_sortorder_button_active);
                button.setTextColor(ContextCompat.getColor(getActivity(), R.color.col_white));
            }
        }

        // LISTENER
        button0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks up the button highlighted before this click, so changeButtonToActive can
                // turn it off.
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button0);
                buttonIdChecked = button0.getId();

                // Changes the field at once, but the list is requeried and the order saved only by
                // the save button. Closing the dialog instead keeps the new value in memory until
                // the next updateUI.
                sortOrder = Media.TITLE + " COLLATE NOCASE ASC";
            }

        });

        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button1);
                buttonIdChecked = button1.getId();

                sortOrder = Media.TITLE + " COLLATE NOCASE DESC";
            }

        });

        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button2);
                buttonIdChecked = button2.getId();

                sortOrder = Media.ARTIST + " COLLATE NOCASE ASC";
            }

        });

        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button3);
                buttonIdChecked = button3.getId();

                sortOrder = Media.ARTIST + " COLLATE NOCASE DESC";
            }

        });

        button4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button4);
                buttonIdChecked = button4.getId();

                sortOrder = Media.ALBUM + " COLLATE NOCASE ASC";
            }

        });

        button5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button5);
                buttonIdChecked = button5.getId();

                sortOrder = Media.ALBUM + " COLLATE NOCASE DESC";
            }

        });

        button6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button6);
                buttonIdChecked = button6.getId();

                sortOrder = Media.DURATION + " COLLATE NOCASE ASC";
            }

        });

        button7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button buttonOldChecked = (Button) dialog.findViewById(buttonIdChecked);
                changeButtonToActive(buttonOldChecked, button7);
                buttonIdChecked = button7.getId();

                sortOrder = Media.DURATION + " COLLATE NOCASE DESC";
            }

        });

        buttonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The list is reloaded only with read permission, but the chosen order is saved
                // either way.
                if (((MainActivity) getActivity()).hasReadPermission()) {
                    updateUI();
                }
                
                preferenceHandler.saveSQLSortOrder(sortOrder);
                
                dialog.dismiss();

            }

        });

        // Dismisses without saving or requerying; any order picked stays in sortOrder, as noted at
        // the buttons.
        layoutClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * Turns off the old highlight first, so clicking the button that is already active leaves it
     * highlighted.
     */
    private void changeButtonToActive(Button btnOld, Button btnNew) {
        btnOld.setBackgroundResource(R.drawable.dg_sortorder_button_off);
        btnOld.setTextColor(ContextCompat.getColor(getActivity(), R.color.col_dg_txt_light));
        btnNew.setBackgroundResource(R.drawable.dg_sortorder_button_active);
        btnNew.setTextColor(ContextCompat.getColor(getActivity(), R.color.col_white));
    }

    /**
     * Suchtext übernehmen und Liste aktualisieren
     */
    private void onQueryTextChange(String newText) {

        // Without read permission the new text is not stored in filterText, so it does not reach
        // later queries.
        if (((MainActivity) getActivity()).hasReadPermission()) {
            // Stored before updateUI, because both modifyCursor and onCreateLoader read filterText
            // while building their arguments.
            filterText = newText;
            
            updateUI();
        }
        

    }
    
}
