/*
 * Drives a file-browser list: it keeps a FileItem model holding the current and previous
 * directory, runs a background loader that lists the current directory, and pushes each result
 * into a ListAdapterFiles shown by the FragmentFiles view. Clicking a directory moves the model
 * and triggers a reload. Clicking a file resolves it either to a media-store playlist (.pla) or to
 * an audio row, and opens the matching dialog. homePressed steps back the same way. Each reload
 * shows the view's progress dialog, and onLoadFinished hides it.
 */
package com.pelnotra.mp3player64.handlers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.dialogs.DialogActions;
import com.pelnotra.mp3player64.dialogs.DialogPlaylist;
import com.pelnotra.mp3player64.fragments.FragmentFiles;
import com.pelnotra.mp3player64.list_adapter.ListAdapterFiles;
import com.pelnotra.mp3player64.models.FileItem;
import com.pelnotra.mp3player64.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePresenter implements LoaderManager.LoaderCallbacks<List<File>>{

    private final Context mContext;
    private final FragmentFiles mView;
    private final FileItem mModel;
    private List<File> mData;
    /**
     * Assigned only in onCreateLoader, so it stays null until initLoader has created the loader.
     */
    private AsyncTaskLoader<List<File>> mFileLoader;
    private ListAdapterFiles mListAdapterFiles;

    public FilePresenter(FragmentFiles filesFragment, Context context){
        this.mContext = context;
        this.mView = filesFragment;
        this.mModel = new FileItem(filesFragment.getActivity());
        this.mData = new ArrayList<>();
        init();
    }

    private void init(){
        try {
            this.mListAdapterFiles = new ListAdapterFiles(mView.getActivity(), mData);
            mView.setListAdapter(mListAdapterFiles);
            // initLoader calls onCreateLoader here when no loader with id 0 exists yet, which sets
            // mFileLoader. forceLoad must follow, because the loader does not override
            // onStartLoading and so starting it loads nothing by itself.
            mView.getLoaderManager().initLoader(0, null, this);
            mFileLoader.forceLoad();
            mView.showProgressDialog(true);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the adapter contents wholesale with the new listing and hides the spinner that the
     * reload showed.
     */
    private void updateAdapter(List<File> data){
        this.mListAdapterFiles.clear();
        this.mListAdapterFiles.addAll(data);
        this.mListAdapterFiles.notifyDataSetChanged();
        mView.showProgressDialog(false);
    }

    public void listItemClicked(final ListView listView, final View view, final int position, final long id){
        // The position indexes the adapter, so it refers to the listing currently displayed.
        final File fileClicked = mListAdapterFiles.getItem(position);
        if(fileClicked.isDirectory()){
            mView.showProgressDialog(true);
            // History is one level deep: the previous directory is overwritten on every directory
            // click.
            mModel.setPreviousDir(mModel.getmCurrentDir());
            mModel.setCurrentDir(fileClicked);
            // onContentChanged on a started loader forces a reload, and loadInBackground then
            // reads the new current directory; when the loader is not started, no reload is
            // requested here.
            if(mFileLoader.isStarted()){
                mFileLoader.onContentChanged();
            }
        }else{
            openFile(fileClicked);
        }
    }

    // Opens the playlist dialog for .pla files, otherwise the actions dialog for the audio file
    private void openFile(File fileClicked){
        // For example, "Rock.pla" is looked up as the playlist named "Rock"; the name match is
        // exact and case-sensitive.
        if(fileClicked.getName().endsWith(".pla")){
            final PlaylistHandler playlistHandler = new PlaylistHandler(mView.getActivity());
            final String playlistId = playlistHandler.getPlaylistIdByName(fileClicked.getName().
                    substring(0, fileClicked.getName().lastIndexOf(".")));
            if(playlistId != null){
                DialogPlaylist dialog = DialogPlaylist.newInstance(playlistId, "Playlist");
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialog.show(mView.getActivity().getSupportFragmentManager(), "DialogPlaylist");
            }else{
                Toast.makeText(mView.getActivity(), "Playlist not found", Toast.LENGTH_LONG).show();
            }
        }else {
            //Get audio file id
            Cursor cursor = this.mContext.getContentResolver().query(
                    Constants.SQL_TABLES.SONGS,
                    Constants.SQL_PROJECTION.AUDIO_COLS,
                    MediaStore.Audio.Media.DATA + " =?",
                    new String[]{fileClicked.getPath()},
                    null
            );

            // The file counts as supported only if the media store has a row whose DATA equals its
            // exact path; the first row's _ID becomes the audio id.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    final int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                    // The parent path gets a trailing slash, for example "/sdcard/Music/song.mp3"
                    // passes "/sdcard/Music/".
                    final DialogActions dialog = DialogActions.newInstance(audioId, "Directory", fileClicked.getParentFile().getPath()+"/");
                    dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialog.show(mView.getActivity().getSupportFragmentManager(), "DialogActions");
                }
                cursor.close();
            } else {
                // A null or empty cursor means the path is not indexed as audio, so only a toast
                // is shown.
                if (cursor != null) {
                    cursor.close();
                }
                Toast.makeText(this.mContext, mView.getResources().getString(R.string.fm_files_file_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true after starting a reload of the previous directory, and false with nothing
     * changed when the model has none.
     */
    public boolean homePressed(){
        final boolean previousDirExist;
        if(mModel.hasPreviousDir()){
            mModel.setCurrentDir(mModel.getPreviousDir());
            // Unlike listItemClicked, this calls onContentChanged without checking isStarted.
            mFileLoader.onContentChanged();
            mView.showProgressDialog(true);
            previousDirExist = true;
        }else{
            previousDirExist = false;
        }
        return previousDirExist;
    }

    public String getCurrDirPath(){
        return mModel.getmCurrentDir().getPath();
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored. The loader reads the model at load time, so whatever
        // current directory is set before a reload is what gets listed.
        mFileLoader = new AsyncTaskLoader<List<File>>(mView.getActivity()) {
            @Override
            public List<File> loadInBackground() {
                return mModel.getAllFiles(mModel.getmCurrentDir(), mModel.hasPreviousDir());
            }
        };
        return mFileLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        try {
            this.mData = data;
            this.updateAdapter(data);
            // The path label gets a trailing slash, so "/sdcard/Music" shows as "/sdcard/Music/";
            // with no previous directory it shows "/" instead.
            if(mModel.hasPreviousDir()){
                mView.setDirPathInTextView(mModel.getmCurrentDir().getPath()+"/");
            }else{
                mView.setDirPathInTextView("/");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is released here, and the adapter keeps its last listing.
     */
    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
    }
}
