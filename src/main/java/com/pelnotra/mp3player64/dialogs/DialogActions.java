/*
 * Shows a full-screen action menu for one song, identified by its audio id in the fragment
 * arguments. It reads the album id, artist and title once from CursorHandler, and the button
 * handlers use them later. The Play button depends on the caller's tagFrom value: from song lists
 * it inserts the song after the current one, from the "DialogPlaylist" fragment it asks that
 * dialog to play it, and from a directory it replaces the service's playing list with that
 * folder's songs on a background thread. The other buttons queue, edit tags, add to a playlist,
 * open album or artist dialogs, set the ringtone, search, share or close.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.ListType;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers create it through newInstance and give it a theme with setStyle before show, the same
 * way this class opens its own follow-up dialogs.
 */
public class DialogActions extends DialogFragment
{
    private LinearLayout layoutClose;
    private LinearLayout layoutShare;
    private TextView txtHeader;
    private Button btnPlay;
    private Button btnQueue;
    private Button btnEdit;
    private Button btnAddToPlaylist;
    private Button btnGoAlbum;
    private Button btnGoArtist;
    private Button btnRingtone;
    private Button btnYoutube;
    /**
     * Set from the "audioId" argument in onCreateView; every action uses it to look up or identify
     * the song.
     */
    private int mAudioId;
    /**
     * These three stay null when the song cursor is empty, and the album, artist and search
     * actions then receive null or the text "null".
     */
    private String mAlbumId;
    private String mArtistName;
    private String mTitleName;
    private String dirPath;

    private CursorHandler cursorHandler;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; data
     * arrives only through the arguments bundle.
     */
    public DialogActions(){}

    /**
     * tagFrom controls what the Play button does. dirPath is read only when tagFrom is
     * "Directory", and a null dirPath there shows a not-found toast.
     */
    public static DialogActions newInstance(int audioId, String tagFrom, String dirPath)
    {
        DialogActions f = new DialogActions();
        Bundle args = new Bundle();
        args.putInt("audioId",audioId);
        args.putString("tagFrom",tagFrom);
        args.putString("dirPath",dirPath);
        f.setArguments(args);
        return f;
    }

    /**
     * Resized here because the dialog window exists by onStart. MATCH_PARENT plus a transparent
     * background lets the layout fill the screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width  = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new Dialog(getActivity(), getTheme()){
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_actions_song,container,false);
        cursorHandler = new CursorHandler(getActivity());
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(),
                       v.getContext().getResources().getString(R.string.font_general));

        txtHeader = (TextView)v.findViewById(R.id.dg_player_action_header);
        txtHeader.setTypeface(tf);

        mAudioId = getArguments().getInt("audioId");

        // Load song from database
        Cursor cursor = cursorHandler.loadSongCursor(String.valueOf(mAudioId));
        // Only the first row is read. An empty or null cursor leaves mAlbumId, mArtistName and
        // mTitleName unchanged, and any cursor is closed right after.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                mAlbumId   = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
                mArtistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
                mTitleName  = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        final String tag = getArguments().getString("tagFrom");
        // With no tagFrom argument the Play button is never looked up and gets no listener, so it
        // keeps its layout text and does nothing.
        if (tag != null)
        {
            btnPlay = (Button) v.findViewById(R.id.dg_action_play);
            btnPlay.setTypeface(tf);
            // Only these two song-list sources relabel the button "play next", which matches the
            // insert-after-current branch in the switch below.
            if (tag.equals("FragmentSongs") || tag.equals("FragmentGenreSongs"))
            {
                btnPlay.setText(getActivity().getResources().getString(R.string.play_next));
            }

            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the later branches run while the fragment is being
                    // removed; the directory branch reads its service before starting its thread.
                    dismiss();

                    switch (tag)
                    {
                        case "FragmentSongs":
                        case "FragmentGenreSongs":
                            final MusicService service = ((MainActivity) getActivity()).getMusicService();
                            if (service != null) {
                                Handler handler = new Handler();
                                // The Handler is created on the UI thread during onClick, so the
                                // insert runs later on that same thread. For example, with the
                                // service at index 4 the song goes in at position 5, right after
                                // the current one. A bad index or a null list is caught and only
                                // printed.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Song song = cursorHandler.getSongByAudioId(mAudioId);
                                        if (song != null) {
                                            try {
                                                service.getPlayingSongList().add(
                                                        (int) service.getSongIndex() + 1, song);
                                            } catch (Exception | Error e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        case "Playlist":
                            // Works only when a fragment tagged "DialogPlaylist" is in the
                            // activity's fragment manager; otherwise the tap has no effect beyond
                            // dismissing.
                            Fragment playlistDialog = getActivity()
                                    .getSupportFragmentManager()
                                    .findFragmentByTag("DialogPlaylist");
                            if (playlistDialog != null) {
                                DialogPlaylist df = (DialogPlaylist) playlistDialog;
                                df.playMemberSong(mAudioId);
                            }
                            break;
                        case "Directory":
                            dirPath = getArguments().getString("dirPath");
                            if (dirPath != null) {
                                // The two patterns keep only files directly inside the folder,
                                // sorted by title ignoring case. For dirPath "/m/rock/",
                                // "/m/rock/a.mp3" matches the first pattern and not "/m/rock/%/%",
                                // while "/m/rock/live/b.mp3" matches both and is excluded.
                                final Cursor dirCursor =
                                        getActivity().getContentResolver().query(
                                                Constants.SQL_TABLES.SONGS,
                                                Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                                                MediaStore.Audio.Media.DATA + " LIKE ? AND " +
                                                        MediaStore.Audio.Media.DATA + " NOT LIKE ?",
                                                new String[]{dirPath + "%", dirPath + "%/%"},
                                                MediaStore.Audio.AudioColumns.TITLE + " COLLATE NOCASE ASC");

                                if (dirCursor != null && dirCursor.getCount() > 0) {
                                    // the service is taken now: the dialog may have left its activity when the thread runs
                                    final MusicService dirService = ((MainActivity) getActivity()).getMusicService();
                                    Runnable runPlayDir = new Runnable() {
                                        public void run() {
                                            playSongListByDir(dirCursor, dirService);
                                        }
                                    };
                                    // The cursor is handed to the thread open, and
                                    // playSongListByDir closes it there; the else branch closes it
                                    // here instead.
                                    Thread myThread = new Thread(runPlayDir);
                                    myThread.start();
                                } else {
                                    if (dirCursor != null) {
                                        dirCursor.close();
                                    }
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources().getString(R.string.dg_player_queue_no_songs),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(),
                                        getActivity().getResources().getString(R.string.fm_files_dir_not_found), Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            });
        }

        btnQueue = (Button)v.findViewById(R.id.dg_action_add_to_queue);
        btnQueue.setTypeface(tf);
        btnQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MusicService mService  = ((MainActivity) getActivity()).getMusicService();
                // A fresh CursorHandler is built from the activity at click time. If the service
                // is null, nothing is queued and no toast appears.
                CursorHandler cursorHandler = new CursorHandler(getActivity());
                if (mService != null)
                {
                    mService.addSongToQueue(cursorHandler.getSongByAudioId(mAudioId));
                    Toast.makeText(getActivity(),getActivity().getResources()
                            .getString(R.string.dg_general_add_song_queue),Toast.LENGTH_LONG).show();
                }
            }
        });

        btnEdit = (Button)v.findViewById(R.id.dg_action_edit);
        btnEdit.setTypeface(tf);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                DialogTagEditor dialogTagEditor = DialogTagEditor.newInstance(mAudioId);
                // The tag editor is shown with the same DialogGeneral style used for the other
                // dialogs this menu opens.
                dialogTagEditor.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogTagEditor.show(getFragmentManager(), "DialogTagEditor");
            }
        });

        btnAddToPlaylist = (Button)v.findViewById(R.id.dg_action_add_to_playlist);
        btnAddToPlaylist.setTypeface(tf);
        btnAddToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                DialogPlaylistAddSong dialogPlaylistAddSong =
                        DialogPlaylistAddSong.newInstance(String.valueOf(mAudioId),null);
                dialogPlaylistAddSong.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogPlaylistAddSong.show(getFragmentManager(), "DialogAddToPlaylist");
            }
        });

        btnGoAlbum = (Button)v.findViewById(R.id.dg_action_album);
        btnGoAlbum.setTypeface(tf);
        btnGoAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // If the song cursor was empty, String.valueOf turns a null album id into the text
                // "null".
                DialogAlbum dialogAlbum = DialogAlbum.newInstance(String.valueOf(mAlbumId));
                dialogAlbum.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogAlbum.show(getFragmentManager(), "DialogAlbum");
                // Runs after the new album dialog is shown, so a genre dialog still open beneath
                // closes and the album dialog is what the user sees.
                dismissOpenDialogs();
            }
        });

        btnGoArtist = (Button)v.findViewById(R.id.dg_action_artist);
        btnGoArtist.setTypeface(tf);
        btnGoArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                DialogArtist dialogArtist = DialogArtist.newInstance(mArtistName);
                dialogArtist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                // The artist dialog goes through the activity's support fragment manager, the same
                // one dismissOpenDialogs searches.
                dialogArtist.show(getActivity().getSupportFragmentManager(), "DialogArtist");
                dismissOpenDialogs();
            }
        });

        btnRingtone = (Button)v.findViewById(R.id.dg_action_ringtone);
        btnRingtone.setTypeface(tf);
        btnRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this dialog open, because on Android M and later the first tap may only
                // open the system permission screen.
                checkWriteSettingsPermission();
            }
        });

        btnYoutube = (Button)v.findViewById(R.id.dg_action_youtube);
        btnYoutube.setTypeface(tf);
        btnYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The search text is "artist - title", for example "Muse - Uprising". It is
                    // sent as a search intent limited to the YouTube app's package, and any
                    // failure to start it, such as the app being absent, is caught and printed.
                    String query = mArtistName + " - " + mTitleName;
                    Intent intent = new Intent(android.content.Intent.ACTION_SEARCH);
                    intent.setPackage("com.google.android.youtube");
                    intent.putExtra("query", query);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        layoutShare = (LinearLayout)v.findViewById(R.id.dg_action_share);
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A null URI means CursorHandler found no file for this id, and the user sees a
                // file-not-found toast instead of the chooser.
                Uri uri = cursorHandler.getFileUriByAudioId(mAudioId);
                if (uri != null)
                {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The MIME type is always audio/mpeg, whatever the actual file format.
                    shareIntent.setType("audio/mpeg");

                    try {
                        startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.dg_actions_share)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(),getActivity().getResources().getString
                            (R.string.fm_files_file_not_found),Toast.LENGTH_LONG).show();
                }
            }
        });

        layoutClose = (LinearLayout)v.findViewById(R.id.dialog_actions_close);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Looks up the fragment tagged "DialogGenre" and dismisses it if found; it is the only dialog
     * this method closes.
     */
    private void dismissOpenDialogs() {
        Fragment openGenreDialog = getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag("DialogGenre");

        if (openGenreDialog != null) {
            DialogFragment df = (DialogFragment) openGenreDialog;
            df.dismiss();
        }
    }

    /**
     * Runs on the worker thread started by the Play button. It copies every cursor row into Song
     * objects, keeping only id, title, artist and duration, and closes the cursor before touching
     * the service. It then replaces the service's list with type DIRECTORY, selects the index and
     * starts playback. Any exception or Error is printed and false is returned; both paths dismiss
     * the dialog.
     */
    private boolean playSongListByDir(Cursor dirCursor, MusicService mService)
    {
        // Fill the dir song list
        List<Song> dirSongList = new ArrayList<Song>();
        int playingIndex = 0;
        if (dirCursor.moveToFirst())
        {
            do {
                dirSongList.add(new Song(
                        dirCursor.getInt(dirCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID)),
                        dirCursor.getString(dirCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)),
                        dirCursor.getString(dirCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)),
                        dirCursor.getInt(dirCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION)),
                        null,
                        0L,
                        null));

                // The tapped song's position becomes the start index. With rows whose ids are 7,
                // 12 and 9 and mAudioId 12, playingIndex is 1. If no row matches, playback starts
                // at index 0.
                if (mAudioId == dirCursor.getInt(dirCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID))) {
                    playingIndex = dirSongList.size() - 1;
                }

            } while (dirCursor.moveToNext());
        }
        dirCursor.close();

        try {
            mService.setPlayingSongList(dirSongList, ListType.DIRECTORY);
            mService.setSongIndex(playingIndex);
            mService.playSong();
            dismiss();
            return true;
        } catch (Exception | Error e) {
            e.printStackTrace();
            dismiss();
            return false;
        }
    }

    private void checkWriteSettingsPermission()
    {
        // Check for write settings permission (this is granted automatically
        // when installing, but with Android M we need to check it.)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try {
                // canWrite exists only from API 23, so it is called only inside this version
                // check. Without the permission the system settings screen opens for this package,
                // and the user must tap the ringtone button again after granting it.
                boolean canWriteSettings = Settings.System.canWrite(getActivity());
                if(canWriteSettings) {
                    setSongAsRingtone();
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        } else {
            setSongAsRingtone();
        }
    }

    private void setSongAsRingtone()
    {
        try {
            // The default ringtone changes only when CursorHandler reports success for this audio
            // id. The URI points to that id under external audio media, and any exception or Error
            // shows the error toast.
            if (cursorHandler.setAudioTypeAsRingtone(mAudioId)) {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                        RingtoneManager.TYPE_RINGTONE,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mAudioId));
                Toast.makeText(getActivity(), getActivity().getResources().getString(
                        R.string.dg_actions_ringtone_success), Toast.LENGTH_LONG).show();
            }
        } catch (Exception | Error e) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(
                    R.string.dg_actions_ringtone_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
