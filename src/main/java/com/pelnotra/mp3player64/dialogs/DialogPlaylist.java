/*
 * Shows the songs of one list in a full-screen dialog. The "tag" argument picks the source: a
 * stored playlist by id, the recently played songs kept in preferences, or the list returned by
 * the cursor handler's timestamp query. Only the "Playlist" case can be changed: the name field
 * renames it on the keyboard's done action, a confirm dialog deletes it, and dragging or swiping
 * rows reorders or removes songs through PlaylistHandler. A rename or delete that succeeds sends
 * an "updatePlaylistGridView" broadcast. songListMembers is the list that the play, queue and
 * playMemberSong actions read, and a reorder or swipe points it at the adapter's current items.
 * Arguments must be set through newInstance, because onCreateView reads them.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PlaylistHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.list_adapter.ListAdapterSwipeListView;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.utils.ListType;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a dialog that shows the songs of a playlist and the actions for it.
 */
public class DialogPlaylist extends android.support.v4.app.DialogFragment {

    /**
     * Created in onCreateView. The object is also the lock that keeps the background reorder
     * rewrite and swipe deletions from interleaving their database calls.
     */
    private PlaylistHandler playlistHandler;

    /**
     * Kept as text and parsed with Long.parseLong at each database call, so for the "Playlist" tag
     * it must be numeric or a NumberFormatException is thrown.
     */
    private String mPlaylistId;
    /**
     * Last name known to be stored. It is used to restore the field after an empty entry, to spot
     * an unchanged name and in the delete toast. It is set only in the "Playlist" branch and after
     * a rename succeeds.
     */
    private String playlistName;
    private EditText edtPlaylistName;
    private TextView txtPlayListNumOfSongs;
    /**
     * First holds the loaded songs. After a reorder or swipe it refers to the adapter's list
     * instead, so play and queue act on what the list shows.
     */
    private List<Song> songListMembers;
    private ListAdapterSwipeListView listAdapterMembers;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Instance of a dialog fragment, called on from outside the class.
     * @param playlistId the id of the playlist to show
     * @param tag tag that specifies the type of playlist
     * @return Returns a fragment.
     */
    public static DialogPlaylist newInstance(String playlistId, String tag) {
        // The id and tag travel in the arguments bundle, which the framework restores when it
        // recreates the fragment, so onCreateView can read them again.
        DialogPlaylist f = new DialogPlaylist();
        Bundle args = new Bundle();
        args.putString("playlistId", playlistId);
        args.putString("tag", tag);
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
        // getDialog is null when the fragment is not shown as a dialog, and then there is no
        // window to resize.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window exists once super.onStart has run. Matching the parent on both axes makes
            // the dialog full screen, and the transparent background drops the default frame so
            // only the layout's own background shows.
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
        // The anonymous subclass overrides nothing; the dialog simply uses the theme returned by
        // getTheme, which is the one a caller passes to setStyle.
        return new Dialog(getActivity(), getTheme()) {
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
        View mDialogView = inflater.inflate(R.layout.dialog_playlist, container, false);
        coordinatorLayout = (CoordinatorLayout) mDialogView.findViewById(R.id.dg_playlist_layout);

        CursorHandler cursorHandler = new CursorHandler(getActivity());
        playlistHandler = new PlaylistHandler(getActivity());
        PreferenceHandler preferenceHandler = new PreferenceHandler(getActivity());

        // Read before the tag check; it is parsed only in the "Playlist" paths.
        this.mPlaylistId = getArguments().getString("playlistId");
        // Set typeface.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_general));
        txtPlayListNumOfSongs = (TextView) mDialogView.findViewById(R.id.dg_playlist_ov_num_songs);
        txtPlayListNumOfSongs.setTypeface(tf);

        edtPlaylistName = (EditText) mDialogView.findViewById(R.id.dg_playlist_ov_name);
        edtPlaylistName.setTypeface(tf);

        String tag = getArguments().getString("tag");
        // With no tag there is nothing to load, so the dialog dismisses itself but still returns
        // the inflated view the framework expects.
        if (tag == null) {
            dismiss();
            return mDialogView;
        }

        switch (tag) {
            case "Playlist":

                // Get all songs in this playlist
                songListMembers = cursorHandler.getSongsByPlaylistId(Long.parseLong(mPlaylistId));
                // The count label is the list size followed by " Songs", e.g. 12 members give "12
                // Songs".
                String songCount = songListMembers.size() + " Songs";
                txtPlayListNumOfSongs.setText(songCount);

                // Set text to playlist name
                Cursor cursor = cursorHandler.loadPlaylistCursorById(mPlaylistId);
                // A null cursor, or one with no rows, leaves playlistName null and the field with
                // its layout text. Closing is a separate check so an empty non-null cursor is
                // closed too.
                if (cursor != null && cursor.moveToFirst()) {
                    playlistName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    edtPlaylistName.setText(playlistName);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Show linear layouts
                LinearLayout layoutModify = (LinearLayout) mDialogView.findViewById(R.id.dg_playlist_modify);
                layoutModify.setVisibility(View.VISIBLE);
                // Handles the rename, which is started by the edit row below and confirmed with
                // the keyboard's done action.
                edtPlaylistName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // The text is trimmed before the empty test, so a name of only spaces
                            // is refused like an empty one and the stored name is put back.
                            if (TextUtils.isEmpty(edtPlaylistName.getText().toString().trim())) {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_new_playlist_empty), Snackbar.LENGTH_LONG);
                                snackbar.show();

                                // revert back to old name
                                edtPlaylistName.setText(playlistName);

                            } else if (edtPlaylistName.getText().toString().equals(playlistName)) {
                                // This compares the untrimmed text. "Rock " against a stored
                                // "Rock" does not match here and goes on to the rename branch with
                                // "Rock".
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_new_playlist_no_change), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            } else {
                                // The trimmed text is written. Only when the handler reports
                                // success does the stored name change and the broadcast go out for
                                // other views to reload their playlists.
                                if (playlistHandler.renamePlaylist(edtPlaylistName.getText().toString().trim(), mPlaylistId)) {
                                    playlistName = edtPlaylistName.getText().toString().trim();
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_playlist_renamed_success), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    Intent intentReloadPlaylists = new Intent("updatePlaylistGridView");
                                    getActivity().sendBroadcast(intentReloadPlaylists);
                                } else {
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_new_playlist_error_rename), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            }
                            // Hide keyboard and remove focus on edit text
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden and focus cleared after every outcome.
                            // Returning true consumes the done action; returning false for other
                            // actions leaves them to the editor's default handling.
                            imm.hideSoftInputFromWindow(edtPlaylistName.getWindowToken(), 0);
                            edtPlaylistName.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });

                LinearLayout layoutEdit = (LinearLayout) mDialogView.findViewById(R.id.dg_playlist_edit);
                layoutEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field must be focusable in touch mode and hold focus before
                        // showSoftInput can open the keyboard for it.
                        edtPlaylistName.setFocusableInTouchMode(true);
                        edtPlaylistName.requestFocus();

                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(edtPlaylistName, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                LinearLayout layoutDelete = (LinearLayout) mDialogView.findViewById(R.id.dg_playlist_delete);
                layoutDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion is confirmed first because it removes the stored playlist.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete Playlist")
                                .setMessage("Are you sure you want to delete this Playlist?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The toast and broadcast happen only if the delete
                                        // succeeded, but this dialog is dismissed either way.
                                        if (playlistHandler.deletePlayList(mPlaylistId)) {
                                            Toast.makeText(getActivity(), "Deleted Playlist: " + playlistName, Toast.LENGTH_SHORT).show();
                                            Intent intentRequery = new Intent("updatePlaylistGridView");
                                            getActivity().sendBroadcast(intentRequery);
                                        }
                                        // Close dialog
                                        dismiss();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    // Does nothing; the alert dialog closes itself on a button
                                    // press and this dialog stays open.
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });


                break;

            case "RecentlyPlayed":
                // Preferences return null when nothing has been played yet, so an empty list is
                // put in its place to keep the size calls below safe.
                songListMembers = preferenceHandler.getRecentlyPlayedSongs();
                if (songListMembers == null) // if no songs have been played then create new empty list
                    songListMembers = new ArrayList<>();

                songCount = songListMembers.size() + " Songs";
                txtPlayListNumOfSongs.setText(songCount);
                // These lists have a fixed label and cannot be renamed, so the field is disabled
                // and the modify row is not made visible.
                edtPlaylistName.setText(getActivity().getResources().getString(R.string.fm_playlists_recently_played));
                edtPlaylistName.setEnabled(false);

                break;

            case "LastAdded":
                // Swapped for an empty list on null, as above.
                songListMembers = cursorHandler.getSongListByTimeStamp();

                if (songListMembers == null) // if no songs have been added then create new empty list
                    songListMembers = new ArrayList<>();

                songCount = songListMembers.size() + " Songs";
                txtPlayListNumOfSongs.setText(songCount);
                edtPlaylistName.setText(getActivity().getResources().getString(R.string.fm_playlists_last_added));
                edtPlaylistName.setEnabled(false);

                break;

            // Any other tag shows an error toast and dismisses the dialog.
            default:
                // Shouldn't happen but just in-case
                Toast.makeText(getActivity(), "Internal Error, please try again", Toast.LENGTH_LONG).show();
                // Close dialog
                dismiss();
        }

        // Reveal the draggable listview
        DynamicListView mDynamicListView = (DynamicListView) mDialogView.findViewById(R.id.dialog_playlist_members_listview);
        // The adapter receives the same tag string along with the song list, so its rows can
        // differ per list type.
        switch (tag) {
            case "Playlist":
                listAdapterMembers = new ListAdapterSwipeListView(getActivity(), null, "Playlist", songListMembers);
                break;

            case "RecentlyPlayed":
                listAdapterMembers = new ListAdapterSwipeListView(getActivity(), null, "RecentlyPlayed", songListMembers);
                break;

            case "LastAdded":
                listAdapterMembers = new ListAdapterSwipeListView(getActivity(), null, "LastAdded", songListMembers);
                break;
        }

        // The fade-in wrapper needs its list view set before getViewAnimator can be used. The 300
        // ms initial delay holds back the first rows' fade after the dialog opens.
        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(listAdapterMembers);
        animAdapter.setAbsListView(mDynamicListView);
        assert animAdapter.getViewAnimator() != null;
        animAdapter.getViewAnimator().setInitialDelayMillis(300);
        mDynamicListView.setAdapter(animAdapter);
        mDynamicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping a row opens the song's action dialog for its id, narrowed to int, with
                // "Playlist" as the type.
                DialogActions dialogActions = DialogActions.newInstance((int) listAdapterMembers.getItem(position).getID(), "Playlist", null);
                dialogActions.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogActions.show(getFragmentManager(), "DialogAddToPlaylist");
            }
        });

        // only editable if we have a playlist, since Recently Played and Last Added can only display
        // songs and not do anything more
        if (tag.equals("Playlist")) {
            // Dragging starts only from the view with the drag handle id inside each row, so taps
            // elsewhere on a row still reach the click listener.
            mDynamicListView.enableDragAndDrop();
            mDynamicListView.setDraggableManager(new TouchViewDraggableManager(R.id.list_item_player_songs_draganddrop_touchview));
            mDynamicListView.setOnItemMovedListener(new OnItemMovedListener() {
                @Override
                public void onItemMoved(final int originalPosition, final int newPosition) {
                    // Rewriting the playlist means one database call per song, so it runs on a new
                    // thread instead of the UI thread.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // one rewrite at a time, of the order the list shows when it starts
                            synchronized (playlistHandler) {
                                long playlistId = Long.parseLong(mPlaylistId);
                                int i;
                                // The copy freezes the order at the moment the rewrite starts, so
                                // later list changes do not alter either loop.
                                List<Song> newOrder = new ArrayList<>(listAdapterMembers.getItems());

                                // First remove old playlist entries
                                for (i = 0; i < newOrder.size(); i++) {
                                    // Every member is deleted first and then added back in the
                                    // list's order, so the stored order matches the screen.
                                    // Dragging [A, B, C] into [C, A, B] deletes A, B, C and then
                                    // adds C, A, B.
                                    playlistHandler.deleteMemberFromInternalPlaylist(playlistId, newOrder.get(i).getID());
                                }

                                // update the songlistMembers list
                                songListMembers = listAdapterMembers.getItems();

                                // Save new playlist to persistent storage
                                for (i = 0; i < newOrder.size(); i++) {
                                    playlistHandler.addSongToPlaylist(playlistId, (int) newOrder.get(i).getID());
                                }
                            }
                        }
                    };

                    new Thread(runnable).start();
                }
            });
            mDynamicListView.enableSwipeToDismiss(new OnDismissCallback() {
                @Override
                public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                    // not while a reorder is being written (see onItemMoved)
                    synchronized (playlistHandler) {
                        for (int position : reverseSortedPositions) {
                            // Positions arrive in descending order, so removing the highest first
                            // leaves the lower positions pointing at the same rows. For [3, 1],
                            // row 3 goes first and row 1 is still row 1. The row leaves the list
                            // even if the database delete fails; the snackbar appears only on
                            // success.
                            if (playlistHandler.deleteMemberFromInternalPlaylist(Long.parseLong(mPlaylistId), listAdapterMembers.getItems().get(position).getID())) {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_playlist_removed_member), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            }
                            // update UI
                            listAdapterMembers.remove(position);
                            // Redefine songlist
                            songListMembers = listAdapterMembers.getItems();
                            // The count label is refreshed after each removed row.
                            String songCount = songListMembers.size() + " Songs";
                            txtPlayListNumOfSongs.setText(songCount);
                        }
                    }
                }
            });
        }

        // Play all Songs
        LinearLayout layoutPlay = (LinearLayout) mDialogView.findViewById(R.id.dg_playlist_play);
        layoutPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service gets a copy of the list, starts at index 0 and plays. An empty list
                // shows the empty-list message instead.
                if (songListMembers.size() > 0) {
                    ((MainActivity) getActivity()).getMusicService().setPlayingSongList(new ArrayList<>(songListMembers), ListType.PLAYLIST);
                    ((MainActivity) getActivity()).getMusicService().setSongIndex(0);
                    ((MainActivity) getActivity()).getMusicService().playSong();

                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_general_play_playlist), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.fm_songs_empty_list), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        });

        LinearLayout layoutQueue = (LinearLayout) mDialogView.findViewById(R.id.dg_playlist_queue);
        layoutQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songListMembers.size() > 0) {
                    ((MainActivity) getActivity()).getMusicService().addSongListToQueue(songListMembers);
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_general_add_playlist_queue), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.fm_songs_empty_list), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        });

        // The back button closes the dialog without saving anything further.
        ImageButton btnClose = (ImageButton) mDialogView.findViewById(R.id.dg_playlist_back);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return mDialogView;
    }

    /**
     * Plays the member whose id matches audioId, with the whole list as the play queue. The
     * Handler is bound to the looper of the calling thread, so the caller must have one. The
     * search runs after this method returns, while the snackbar shows at once, whether or not a
     * song matches. If the id occurs twice, each match restarts playback and the last one wins.
     */
    public void playMemberSong(final int audioId) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < songListMembers.size(); i++) {
                    if (songListMembers.get(i).getID() == audioId) {
                        ((MainActivity) getActivity()).getMusicService().setPlayingSongList(new ArrayList<>(songListMembers), ListType.PLAYLIST);
                        ((MainActivity) getActivity()).getMusicService().setSongIndex(i);
                        ((MainActivity) getActivity()).getMusicService().playSong();

                    }
                }
            }
        });
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dg_general_play_song), Snackbar.LENGTH_SHORT);
        snackbar.show();
    }
}
