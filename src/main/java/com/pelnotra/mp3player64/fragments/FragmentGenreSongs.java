/*
 * Shows the songs of one genre in a swipe-menu list and sends them to the music service of
 * MainActivity for playback or queueing. newInstance stores the genre id in the arguments, and
 * onCreateView reads it back. onCreateView then opens a MediaStore genre-members cursor to back
 * the list adapter, and copies the same members into tempGenreSongs as Song objects. Swipe-menu
 * actions map a row's audio_id back to an entry in tempGenreSongs, while the play-all and
 * queue-all bars use the whole list. The members cursor stays open for the adapter until
 * onDestroyView closes it.
 */
package com.pelnotra.mp3player64.fragments;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterGenreSongs;
import com.pelnotra.mp3player64.dialogs.DialogActions;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenu;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenuCreator;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenuItem;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenuListView;
import com.pelnotra.mp3player64.utils.ListType;
import com.pelnotra.mp3player64.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class FragmentGenreSongs extends Fragment {
    private String mGenreId;
    private Utilities utilities;
    /**
     * Song objects built by loadSongsByGenre, in the order the provider returns them. It stays
     * null when the genre has no members, because loadSongsByGenre is then never called; the
     * play-all and queue-all handlers check for this.
     */
    private List<Song> tempGenreSongs;
    /**
     * Cursor behind the list adapter, opened by loadGenreMembersCursor and kept open while the
     * view exists.
     */
    private Cursor cursorGenreMembers;
    private SwipeMenuListView listViewGenreSongs;
    private CursorAdapterGenreSongs cursorAdapterGenreSongs;
    private CoordinatorLayout coordinatorLayout;

    /**
     * The genre id goes into the arguments Bundle under "genreId" so the framework keeps it when
     * it re-creates the fragment. onCreateView reads it from there.
     */
    public static FragmentGenreSongs newInstance(String genreId) {

        FragmentGenreSongs f = new FragmentGenreSongs();

        Bundle args = new Bundle();
        args.putString("genreId", genreId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_genre_songs, container, false);

        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.fm_genre_songs);
        utilities = new Utilities();

        // getting genre id
        mGenreId = getArguments().getString("genreId");

        // Font
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext().getResources().getString(R.string.font_general));

        TextView txtPlay = (TextView) v.findViewById(R.id.fm_genre_songs_play_txt);
        txtPlay.setTypeface(tf);

        TextView txtQueue = (TextView) v.findViewById(R.id.fm_genre_songs_queue_txt);
        txtQueue.setTypeface(tf);

        listViewGenreSongs = (SwipeMenuListView) v.findViewById(R.id.fm_genre_songs_listview);
        listViewGenreSongs.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // The genre id string must parse as a long; a non-numeric value throws
        // NumberFormatException here, before any list wiring.
        loadGenreMembersCursor(Long.parseLong(mGenreId));

        // The adapter, swipe menu and listeners are set up only when the query returned at least
        // one row. A null or empty cursor leads to the empty-state branch below.
        if (cursorGenreMembers != null && cursorGenreMembers.getCount() > 0) {

            // This Handler is created on the main thread, so attaching the adapter is posted to
            // run after onCreateView returns. By then loadSongsByGenre below has already filled
            // tempGenreSongs.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    cursorAdapterGenreSongs = new CursorAdapterGenreSongs(getActivity(), cursorGenreMembers);
                    listViewGenreSongs.setAdapter(cursorAdapterGenreSongs);
                }
            });
            loadSongsByGenre();
            // step 1. Create SwipeMenuCreator
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                // Three 60dp items are added in a fixed order, and that order defines the index
                // values handled in onMenuItemClick: 0 plays, 1 queues and 2 opens more actions.
                @Override
                public void create(SwipeMenu menu) {

                    // create "play" item
                    SwipeMenuItem itemPlay = new SwipeMenuItem(
                            getActivity());
                    // set item width
                    itemPlay.setWidth(utilities.dp2px(60, getActivity()));
                    // set item icon
                    itemPlay.setIcon(R.drawable.ic_play_dg);
                    itemPlay.setTitle(R.string.dg_menu_play);
                    // add to menu
                    menu.addMenuItem(itemPlay);

                    // create "queue" item
                    SwipeMenuItem itemQueue = new SwipeMenuItem(
                            getActivity());
                    // set item width
                    itemQueue.setWidth(utilities.dp2px(60, getActivity()));
                    // set a icon
                    itemQueue.setIcon(R.drawable.ic_queue_dg);
                    itemQueue.setTitle(R.string.dg_menu_queue);
                    // add to menu
                    menu.addMenuItem(itemQueue);

                    SwipeMenuItem itemEdit = new SwipeMenuItem(
                            getActivity());
                    // set item width
                    itemEdit.setWidth(utilities.dp2px(60, getActivity()));
                    // set a icon
                    itemEdit.setIcon(R.drawable.ic_more_grey);
                    itemEdit.setTitle(R.string.dg_menu_more);
                    // add to menu
                    menu.addMenuItem(itemEdit);
                }
            };

            listViewGenreSongs.setMenuCreator(creator);

            // Tapping a row opens its swipe menu rather than acting on the song, so every per-song
            // action goes through the menu.
            listViewGenreSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listViewGenreSongs.smoothOpenMenu(position);
                }
            });

            listViewGenreSongs.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {

                    // getting selected song id
                    final Cursor cursorGenreMemberRow = (Cursor) cursorAdapterGenreSongs.getItem(position);
                    // audio_id is the song's media id, the key matched against Song.getID() in
                    // tempGenreSongs; the row's own _ID is not used.
                    final int memberAudioId = cursorGenreMemberRow.getInt(cursorGenreMemberRow.getColumnIndexOrThrow("audio_id"));

                    switch (index) {
                        // Play
                        case 0:

                            // The service receives a new ArrayList copy of the genre list, so it
                            // is a separate list from tempGenreSongs. The loop does not stop at a
                            // match, so if ids repeat the last match sets the index. If nothing
                            // matches, the service index keeps its previous value when playSong
                            // runs.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    // set playing ListType as Genre
                                    ((MainActivity) getActivity()).getMusicService().setPlayingSongList(new ArrayList<>(tempGenreSongs), ListType.GENRE);
                                    //get selected song from temp genre songs
                                    for (int i = 0; i < tempGenreSongs.size(); i++) {
                                        if (tempGenreSongs.get(i).getID() == memberAudioId) {
                                            // save index
                                            ((MainActivity) getActivity()).getMusicService().setSongIndex(i);
                                        }
                                    }
                                    // play selected song
                                    ((MainActivity) getActivity()).getMusicService().playSong();
                                }
                            });


                            // show a snackbar notifying the song is playing
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, getString(R.string.dg_general_play_song), Snackbar.LENGTH_SHORT);
                            // The snackbar appears at once, before the posted play request has
                            // run.
                            snackbar.show();
                            break;
                        // Add To Queue
                        case 1:

                            // Finds the Song whose id equals the tapped audio id and queues it;
                            // when ids repeat, the last match is used, and nothing is queued when
                            // no entry matches.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // initialize temp song to store accepted song
                                    Song song = null;

                                    // get song object from temp audio list
                                    for (int i = 0; i < tempGenreSongs.size(); i++) {
                                        if (tempGenreSongs.get(i).getID() == memberAudioId) {
                                            song = tempGenreSongs.get(i);
                                        }
                                    }
                                    if (song != null) {
                                        // adding selected song to queue
                                        ((MainActivity) getActivity()).getMusicService().addSongToQueue(song);
                                    }
                                }
                            });

                            // show a snackbar notifying a song is added in the queue
                            Snackbar snackbar2 = Snackbar
                                    .make(coordinatorLayout, getString(R.string.dg_general_add_song_queue), Snackbar.LENGTH_SHORT);
                            snackbar2.show();
                            break;
                        // More: opens DialogActions with the audio id and the string
                        // "FragmentGenreSongs", styled with DialogGeneral.
                        case 2:
                            DialogActions dialogActions = DialogActions.newInstance(memberAudioId, "FragmentGenreSongs", null);
                            dialogActions.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                            dialogActions.show(getActivity().getSupportFragmentManager(), "DialogActions");
                            break;
                    }
                    return false;
                }
            });

        } else {
            // Empty state: shows the no-songs text in the shared font and removes the list from
            // the layout.
            TextView txtNoSongs = (TextView) v.findViewById(R.id.fm_songs_txt_no_songs);
            txtNoSongs.setTypeface(tf);
            txtNoSongs.setVisibility(View.VISIBLE);
            listViewGenreSongs.setVisibility(View.GONE);
        }

        LinearLayout layoutPlay = (LinearLayout) v.findViewById(R.id.fm_genre_songs_play);
        layoutPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guard covers a null list (genre with no members) and an empty one. Index 0
                // then starts playback from the first song in provider order.
                if (tempGenreSongs != null && tempGenreSongs.size() > 0) {

                    // set playing ListType as Genre
                    ((MainActivity) getActivity()).getMusicService().setPlayingSongList(new ArrayList<>(tempGenreSongs), ListType.GENRE);
                    // start from the first song of the genre
                    ((MainActivity) getActivity()).getMusicService().setSongIndex(0);
                    // play selected song
                    ((MainActivity) getActivity()).getMusicService().playSong();

                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.dg_general_play_genre), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.fm_songs_empty_list), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        });
        LinearLayout layoutQueue = (LinearLayout) v.findViewById(R.id.fm_genre_songs_queue);
        layoutQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the play paths, this passes tempGenreSongs itself rather than a copy.
                if (tempGenreSongs != null && tempGenreSongs.size() > 0) {
                    ((MainActivity) getActivity()).getMusicService().addSongListToQueue(tempGenreSongs);
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.dg_general_add_genre_queue), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.fm_songs_empty_list), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        });
        return v;
    }

    /**
     * Runs its own query on the same members URI and builds one Song per row from audio id, title,
     * artist and duration; the remaining constructor arguments are null, 0L and null. The list is
     * recreated first, so a second call replaces the songs rather than appending. The cursor here
     * is local and is closed before returning, unlike cursorGenreMembers.
     */
    private void loadSongsByGenre() {
        tempGenreSongs = new ArrayList<>();
        // Procedure to load all songs of the genre

        Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external",
                Long.parseLong(mGenreId));

        String[] memberProjection = {
                MediaStore.Audio.Genres.Members.AUDIO_ID,
                MediaStore.Audio.Genres.Members.TITLE,
                MediaStore.Audio.Genres.Members.ARTIST,
                MediaStore.Audio.Genres.Members.DURATION
        };

        Cursor cursorMembers = getActivity().getContentResolver().query(
                membersUri, memberProjection, null, null, null);

        if (cursorMembers != null && cursorMembers.getCount() > 0) {
            // getCount guards the empty result, and moveToFirst places the cursor on the first row
            // before the do-while reads it.
            if (cursorMembers.moveToFirst()) {
                do {
                    int memberId = cursorMembers.getInt(cursorMembers.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.AUDIO_ID));
                    String memberTitle = cursorMembers.getString(cursorMembers.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.TITLE));
                    String memberArtist = cursorMembers.getString(cursorMembers.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ARTIST));
                    // MediaStore durations are in milliseconds; the value is stored as an int.
                    int memberDuration = cursorMembers.getInt(cursorMembers.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.DURATION));

                    tempGenreSongs.add(new Song(memberId, memberTitle, memberArtist, memberDuration, null, 0L, null));
                } while (cursorMembers.moveToNext());
            }
        }
        if (cursorMembers != null) {
            cursorMembers.close();
        }
    }

    /**
     * Opens the adapter's cursor for the given genre. Its projection holds the same fields as
     * loadSongsByGenre plus _ID and ALBUM_ID. A null result is treated by onCreateView as a genre
     * without songs.
     */
    private void loadGenreMembersCursor(long genreId) {
        Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external",
                genreId);

        String[] memberProjection = {
                MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.AUDIO_ID,
                MediaStore.Audio.Genres.Members.TITLE,
                MediaStore.Audio.Genres.Members.ARTIST,
                MediaStore.Audio.Genres.Members.ALBUM_ID,
                MediaStore.Audio.Genres.Members.DURATION
        };

        cursorGenreMembers = getActivity().getContentResolver().query(
                membersUri, memberProjection, null, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView opens a new cursor each time it runs, so the cursor of each view is closed
        // when that view is destroyed.
        if (cursorGenreMembers != null) {
            cursorGenreMembers.close();
        }
    }
}
