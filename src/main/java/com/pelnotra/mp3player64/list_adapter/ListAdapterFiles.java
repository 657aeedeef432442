/*
 * Fills each row of a file browser list from a File. A directory gets a folder icon and, unless
 * its name ends with "Playlists", a song count from CursorHandler for its path. A regular file
 * gets a music icon and a formatted size. Each getView call reuses the given row view if there is
 * one and loads the font from assets again.
 */
package com.pelnotra.mp3player64.list_adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.utils.Utilities;

import java.io.File;
import java.util.List;

public class ListAdapterFiles extends ArrayAdapter<File> {

    private final Context mContext;
    private final int mResource;
    private final List<File> mObjects;
    private final CursorHandler cursorHandler;

    public ListAdapterFiles(Context context, List<File> objects) {
        super(context, R.layout.list_item_file, objects);
        mContext = context;
        cursorHandler = new CursorHandler(mContext);
        mResource = R.layout.list_item_file;
        mObjects = objects;
    }

    @Override
    public File getItem(int position) {
        // Reads directly from the list passed to the constructor, so changes made through
        // getmObjects show up here.
        return mObjects.get(position);
    }

    /**
     * Returns the same list reference the adapter reads from, not a copy.
     */
    public List<File> getmObjects() {
        return mObjects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        if (convertView == null) {
            inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mResource, null);
        }
        // The typeface is created from assets on every row bind.
        Typeface tf = Typeface.createFromAsset(
                mContext.getAssets(),
                mContext.getResources().getString(R.string.font_splash));
        ImageView fileArtImg = (ImageView) convertView.findViewById(R.id.list_item_file_img);
        TextView txtFileName = (TextView) convertView.findViewById(R.id.list_item_file_name);
        txtFileName.setTypeface(tf);
        TextView detailsView = (TextView) convertView.findViewById(R.id.list_item_file_info);
        detailsView.setTypeface(tf);
        File file = getItem(position);
        // Clears the text first so a recycled row doesn't keep the previous file's count or size.
        detailsView.setText("");
        if (file.isDirectory()) {
            fileArtImg.setImageResource(R.drawable.ic_playlist_folder);
            // Directories whose names end in "Playlists" show only the folder icon and no count.
            if (!file.getName().endsWith("Playlists")) {
                String counter = cursorHandler.getCountOfDirAudioFiles(file.getPath()) + " Songs";
                detailsView.setText(counter);
            }
        } else {
            fileArtImg.setImageResource(R.drawable.ic_music_cube);
            // A file length of zero, which File.length also gives for a missing file, leaves the
            // detail text empty.
            if (file.length() > 0) {
                detailsView.setText(new Utilities().formatFileSize(file.length()));
            }
        }
        txtFileName.setText(file.getName());
        return convertView;
    }
}
