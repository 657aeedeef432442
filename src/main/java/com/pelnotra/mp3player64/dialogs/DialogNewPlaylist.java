/*
 * Asks the user for a playlist name and creates the playlist through PlaylistHandler. The tag
 * argument decides what follows a successful create. With "Queue", as passed by DialogPlayerQueue,
 * the new playlist's id is looked up by name and SaveSongsToPlaylist copies the music service's
 * current queue into it behind a progress dialog; any other tag shows a confirmation right away.
 * On success both paths broadcast "updatePlaylistGridView", hide the keyboard and dismiss, while a
 * failed queue copy shows an error and deletes the new playlist.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.PlaylistHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;

import dmax.dialog.SpotsDialog;

import java.util.List;

public class DialogNewPlaylist extends DialogFragment {
    private PlaylistHandler playlistHandler;
    /**
     * Null unless newInstance got a value; only the exact string "Queue" switches on the queue
     * copy.
     */
    private String tag = null;
    private EditText edtPlayListName;

    public DialogNewPlaylist() {
        //Empty constructor required for DialogFragment
    }

    public static DialogNewPlaylist newInstance(String tag) {
        DialogNewPlaylist f = new DialogNewPlaylist();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        f.setArguments(args);
        return f;
    }

    /**
     * Resize dialog
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * On create dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_playlists_modify, container, false);
        // Created once per view and shared by createNewPlaylist and the background task.
        playlistHandler = new PlaylistHandler(getActivity());
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_general));
        TextView txtHeader = (TextView) v.findViewById(R.id.dg_playlist_modify_header);
        txtHeader.setTypeface(tf);
        TextView txtAdd = (TextView) v.findViewById(R.id.dg_playlist_modify_txt_add);
        txtAdd.setTypeface(tf);
        LinearLayout layoutCreate = (LinearLayout) v.findViewById(R.id.dg_playlist_modify_save);
        LinearLayout layoutCancel = (LinearLayout) v.findViewById(R.id.dg_playlist_modify_cancel);
        edtPlayListName = (EditText) v.findViewById(R.id.dg_playlist_modify_edit);
        edtPlayListName.setTypeface(tf);

        // Read here because createNewPlaylist checks it on every save click.
        tag = getArguments().getString("tag");

        layoutCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewPlaylist();
            }
        });

        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    private void createNewPlaylist() {
        // The name is trimmed first, so "  Rock " is checked and stored as "Rock", and a name made
        // only of spaces counts as empty.
        String name = edtPlayListName.getText().toString().trim();
        boolean duplicate = false;

        if (name.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.dg_new_playlist_empty), Toast.LENGTH_SHORT).show();
        } else {

            //check if Playlist name exists
            if (playlistHandler.checkIfPlaylistExists(name)) {
                duplicate = true;
            }

            if (!duplicate) {
                // When createNewPlaylist returns false, nothing is shown and the dialog stays
                // open.
                if (playlistHandler.createNewPlaylist(name.trim())) {

                    //Coming from player queue
                    if (tag != null && tag.equals("Queue")) {
                        // The id is fetched by name after creation because createNewPlaylist only
                        // reports success; if this check fails, no songs are copied and the dialog
                        // stays open.
                        if (playlistHandler.checkIfPlaylistExists(name.trim())) {
                            String playlistId = playlistHandler.getPlaylistIdByName(name.trim());
                            new SaveSongsToPlaylist(playlistId).execute();
                        }
                    } else {

                        //if not coming from player just created a new playlist
                        Toast.makeText(getActivity(), getString(R.string.dg_new_playlist_created), Toast.LENGTH_SHORT).show();
                        // These are the same steps as the queue path's success branch: broadcast
                        // to listeners of that action, hide the keyboard using the edit field's
                        // window token, then close.
                        Intent intentRequery = new Intent("updatePlaylistGridView");
                        getActivity().sendBroadcast(intentRequery);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtPlayListName.getWindowToken(), 0);
                        dismiss();
                    }
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.dg_new_playlist_duplicate), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Save player queue songs as playlist
     */
    private class SaveSongsToPlaylist extends AsyncTask<Void, Void, Void> {


        /**
         * Built when the task object is constructed, on the UI thread inside createNewPlaylist, so
         * it uses the activity attached at that moment.
         */
        final SpotsDialog pdSaving = new SpotsDialog(getActivity(), R.style.ProgressDialogGeneral);
        private String playlistId = null;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
         * thread only after the background step has finished.
         */
        private boolean success = false;

        public SaveSongsToPlaylist(String playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made not cancelable, so the user cannot close the progress dialog while songs are
            // being added.
            pdSaving.setCancelable(false);
            pdSaving.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The host must be MainActivity; a different host, a null service, a non-numeric
                // playlistId or an error from addSongToPlaylist all land in the catch and mark the
                // save as failed.
                MusicService mService = ((MainActivity) getActivity()).getMusicService();
                List<Song> queueSongList = mService.getPlayingSongList();

                if (queueSongList != null && queueSongList.size() > 0)
                    for (int i = 0; i < queueSongList.size(); i++) {
                        // Songs are added one at a time in queue order, and each song's ID is
                        // narrowed to int first.
                        playlistHandler.addSongToPlaylist(Long.parseLong(playlistId), (int) queueSongList.get(i).getID());
                    }
                // A null or empty queue skips the loop and still counts as success, leaving an
                // empty playlist.
                success = true;
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is closed first in both outcomes.
            pdSaving.dismiss();

            if (success) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dg_new_playlist_created), Toast.LENGTH_LONG).show();
                Intent intentRequery = new Intent("updatePlaylistGridView");
                getActivity().sendBroadcast(intentRequery);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtPlayListName.getWindowToken(), 0);
                dismiss();
            } else {
                // On failure the dialog stays open, and deletePlayList is then called with the id
                // of the playlist created just before.
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dg_new_playlist_error), Toast.LENGTH_LONG).show();
                //delete the list
                playlistHandler.deletePlayList(playlistId);
            }
        }
    }
}
