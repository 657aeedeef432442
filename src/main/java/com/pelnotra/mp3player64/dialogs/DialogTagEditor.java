/*
 * Shows a full-screen dialog for editing one song's tags, loading that song's row from the media
 * library by the id given to newInstance. It fills editable fields with the title, artist, album,
 * track, year and genre, and reads the bitrate, sample rate and file size from the file on disk.
 * The loaded values are kept in fields so that, when Save is pressed, SaveTags can compare each
 * edited field against them and pass only the changed ones to TagHandler on a background thread.
 * After the writes it sends two broadcasts, shows a toast with the outcome and closes the dialog.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.handlers.TagHandler;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.Utilities;

import dmax.dialog.SpotsDialog;

import java.io.File;

public class DialogTagEditor extends DialogFragment {


    private TextView txtBitHeader, txtSampleHeader, txtFileSizeHeader, txtFileSize, txtBitrate, txtSamplerate,
            txtHeaderEditor;
    private TextInputEditText edtTitle, edtArtist, edtAlbum, edtTrack, edtYear, edtGenre, edtFilePath;

    private LinearLayout layoutClose;

    /**
     * Values as loaded from the library, kept for SaveTags to compare against; a cursor column can
     * yield null here, which is why those comparisons map null to an empty string.
     */
    private String artist = "", title = "", track = "", year = "", genre = "", album = "";

    private int mAudioId;

    // TAGHANDLER
    private TagHandler tagHandler;


    /**
     * The id is stored under the "audioId" key that onCreateView reads back, so the dialog must be
     * created through this method rather than the bare constructor, which leaves getArguments
     * null.
     */
    public static DialogTagEditor newInstance(int audioId){
        DialogTagEditor f = new DialogTagEditor();
        Bundle args = new Bundle();
        args.putInt("audioId", audioId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT in both directions stretches the window over the screen, and the
            // transparent drawable removes the window's own background so only the inflated layout
            // shows.
            dialog.getWindow().setLayout(width, height);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creating the fullscreen dialog
        return new Dialog(getActivity(), getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tageditor, container, false);

        layoutClose = v.findViewById(R.id.dg_metadata_close);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mAudioId = getArguments().getInt("audioId");

        tagHandler = new TagHandler(getActivity());

        Typeface tf  = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext().getResources().getString(
                R.string.font_general));

        txtHeaderEditor = v.findViewById(R.id.dg_metadata_header);
        txtHeaderEditor.setTypeface(tf);

        txtBitHeader = v.findViewById(R.id.dg_songs_ov_bitrate_header);
        txtBitHeader.setTypeface(tf);

        txtSampleHeader = v.findViewById(R.id.dg_songs_ov_samplerate_header);
        txtSampleHeader.setTypeface(tf);

        txtFileSizeHeader = v.findViewById(R.id.dg_songs_ov_size_header);
        txtFileSizeHeader.setTypeface(tf);

        txtFileSize = v.findViewById(R.id.dg_songs_ov_size);
        txtFileSize.setTypeface(tf);

        txtBitrate = v.findViewById(R.id.dg_song_ov_bitrate);
        txtBitrate.setTypeface(tf);

        txtSamplerate = v.findViewById(R.id.dg_song_ov_samplerate);
        txtSamplerate.setTypeface(tf);

        edtFilePath = v.findViewById(R.id.dg_song_ov_path);
        edtFilePath.setTypeface(tf);

        edtTitle = v.findViewById(R.id.dg_song_ov_title);
        edtTitle.setTypeface(tf);

        edtArtist = v.findViewById(R.id.dg_song_ov_artist);
        edtArtist.setTypeface(tf);

        edtAlbum = v.findViewById(R.id.dg_song_ov_album);
        edtAlbum.setTypeface(tf);

        edtTrack = v.findViewById(R.id.dg_song_ov_track);
        edtTrack.setTypeface(tf);

        edtGenre = v.findViewById(R.id.dg_song_ov_genre);
        edtGenre.setTypeface(tf);

        edtYear = v.findViewById(R.id.dg_song_ov_year);
        edtYear.setTypeface(tf);

        ContentResolver mResolver = getActivity().getContentResolver();
        // Selects by _ID with the id as a bound argument, so at most one song row is expected and
        // only the first is read.
        Cursor cursor = mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS_ALL, MediaStore.Audio.Media._ID +" =?", new String[]{String.valueOf(mAudioId)},null);
        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {

                title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                track = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                year = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
                // Genre is not a column of this query, so it is looked up separately through
                // TagHandler by the same id.
                genre = tagHandler.getGenreNameFromAudioId(mAudioId);

                edtFilePath.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));

                edtTitle.setText(title);
                edtArtist.setText(artist);
                edtAlbum.setText(album);
                edtTrack.setText(track);
                edtYear.setText(year);
                edtGenre.setText(genre);

            }
        }
        else {

            // With no matching row the dialog is dismissed and a toast shown, but the rest of this
            // method still runs with the path field left empty.
            dismiss();
            Toast.makeText(getActivity(), getString(R.string.dg_metadata_error_query), Toast.LENGTH_LONG).show();

        }

        if (cursor != null)
            cursor.close();


        MediaExtractor mex = new MediaExtractor();

        try {
            mex.setDataSource(edtFilePath.getText().toString());
            // Track 0 is taken as the audio stream; if reading it fails or the format lacks a
            // bit-rate or sample-rate key, the exception lands in the catch below and both fields
            // show "-".
            MediaFormat mf = mex.getTrackFormat(0);

            int bitRate = mf.getInteger(MediaFormat.KEY_BIT_RATE);
            int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            // Integer division drops the remainder, so 320000 becomes "320 kbps" and 128999
            // becomes "128 kbps".
            String bitRateText = (bitRate/1000) + " kbps";
            String sampleRateText = sampleRate + " Hz";

            txtBitrate.setText(bitRateText);
            txtSamplerate.setText(sampleRateText);

        }
        catch (Exception e){
            e.printStackTrace();
            txtBitrate.setText("-");
            txtSamplerate.setText("-");
        }
        // Release comes after the try/catch so the extractor is freed whether or not reading
        // succeeded.
        mex.release();

        try {
            File file = new File(edtFilePath.getText().toString());

            // A missing file leaves the size text as the layout defines it.
            if (file.exists()){
                txtFileSize.setText(new Utilities().formatFileSize(file.length()));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


        LinearLayout layoutSave = v.findViewById(R.id.dg_song_ov_save);
        layoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click reads the current field text into a new task, so later edits do not
                // affect a save already running.
                new SaveTags(mAudioId, edtTitle.getText().toString(), edtArtist.getText().toString(),
                        edtAlbum.getText().toString(), edtGenre.getText().toString(), edtYear.getText().toString(),
                        edtTrack.getText().toString()).execute();

            }
        });


        return v;
    }



    /**
     * Writes changed tags off the main thread while a progress dialog blocks input, then reports
     * the result in a toast and closes the editor.
     */
    private class SaveTags extends AsyncTask<Void, Void, Void> {

        final int audioId;
        String newTitle, newArtist, newAlbum, newGenre, newYear, newTrack;

        final SpotsDialog pdSaving;

        boolean success = false;

        public SaveTags(int audioId, String title, String artist, String album, String genre, String year, String track) {
            // The progress dialog cannot be cancelled, so it stays up from onPreExecute until
            // onPostExecute dismisses it.
            pdSaving = new SpotsDialog(getActivity(), R.style.ProgressDialogGeneral);
            pdSaving.setCancelable(false);

            this.audioId = audioId;
            newTitle = title;
            newArtist = artist;
            newAlbum = album;
            newGenre = genre;
            newYear = year;
            newTrack = track;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdSaving.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each field is compared untrimmed against its loaded value but written trimmed, so an
            // edited title "Song " versus a loaded "Song" counts as a change and "Song" is
            // written. Results are combined with &=, so if the title is unchanged and the artist
            // call returns false, saved ends false.
            try {
                // each change reports whether the library took it
                boolean saved = true;

                // TITLE
                if (!newTitle.equals(title != null ? title : ""))
                    saved &= tagHandler.changeSongTitle(audioId, newTitle.trim());

                // ARTIST
                if (!newArtist.equals(artist != null ? artist : ""))
                    saved &= tagHandler.changeSongArtist(audioId, newArtist.trim());

                // ALBUM
                if (!newAlbum.equals(album != null ? album : ""))
                    saved &= tagHandler.changeSongAlbum(audioId, newAlbum.trim());

                // TRACK NUMBER
                if (!newTrack.equals(track != null ? track : ""))
                    saved &= tagHandler.changeSongTrack(audioId, newTrack.trim());

                // YEAR
                if (!newYear.equals(year != null ? year : ""))
                    saved &= tagHandler.changeSongYear(audioId, newYear.trim());

                // GENRE
                if (TextUtils.isEmpty(newGenre) && !newGenre.equals(genre)){

                    // A cleared genre field that differs from the loaded genre unlinks the song
                    // from every genre instead of writing an empty name; this call's outcome is
                    // not folded into saved.
                    tagHandler.unlinkAudioIdFromAllGenres(audioId);

                }
                else if (!TextUtils.isEmpty(newGenre) && !newGenre.equals(genre)){

                    saved &= tagHandler.changeSongGenre(audioId, newGenre.trim());

                }

                // Both broadcasts are sent once the writes finish, whether or not each write
                // reported success.
                Intent intent1 = new Intent("requeryExternalStorage");
                getActivity().sendBroadcast(intent1);

                Intent intent2 = new Intent("requerySongListCursor");
                getActivity().sendBroadcast(intent2);

                // success is assigned only here, so an exception anywhere above leaves it false
                // and the error toast is shown.
                success = saved;


            } catch (Exception e) {
                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is closed before the toast, and the editor is dismissed after it
            // whatever the outcome.
            pdSaving.dismiss();

            if (success)
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dg_metadata_saved),
                        Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dg_metadata_error_save),
                        Toast.LENGTH_LONG).show();

            dismiss();
        }
    }

}
