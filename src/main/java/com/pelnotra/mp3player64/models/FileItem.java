/*
 * Browses the file system for audio files, keeping the current directory and a stack of earlier
 * ones for back navigation, while getAllFiles lists what to display. With no history it returns
 * storage roots instead of the given path's content; otherwise it returns accepted subdirectories
 * followed by accepted audio files, each group sorted. A directory counts only if it lists at
 * least one entry and the cursor handler reports accepted files under its path.
 */
package com.pelnotra.mp3player64.models;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.pelnotra.mp3player64.handlers.CursorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class FileItem  implements Comparable<FileItem>{

    private File mCurrentDir;
    /**
     * Pushed by setPreviousDir and popped by getPreviousDir; popping an empty stack throws, so
     * callers check hasPreviousDir first.
     */
    private Stack<File> mHistory;
    private final CursorHandler cursorHandler;

    public FileItem(Context context) {
        cursorHandler = new CursorHandler(context);
        init();
    }

    private void init(){
        mHistory = new Stack<>();
        // mCurrentDir is only set when external storage is mounted; otherwise it stays null until
        // setCurrentDir is called.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        mCurrentDir = new File("/");

    }

    public File getmCurrentDir() {
        return mCurrentDir;
    }

    public void setCurrentDir(File mCurrentDir) {
        this.mCurrentDir = mCurrentDir;
    }

    public boolean hasPreviousDir(){
        return !mHistory.isEmpty();
    }

    public File getPreviousDir(){
        return mHistory.pop();
    }

    public void setPreviousDir(File mPreviousDir) {
    mHistory.add(mPreviousDir);
    }


    public List<File> getAllFiles(File path, boolean hasPreviousDir){
        File[] allFiles = path.listFiles();
        List<File> dirs =   new ArrayList<>();
        List<File> files =  new ArrayList<>();

        if (!hasPreviousDir){
            //New path, we have to display some internal/external path
            dirs.add(Environment.getExternalStorageDirectory());

            // Roots are the external storage directory, added without any check, plus accepted
            // subfolders of /storage other than /storage/emulated; this list is left unsorted.
            File mountedRoot = new File("/storage");
            if (mountedRoot.isDirectory()){
                File[] allMountedFolders = mountedRoot.listFiles();
                if (allMountedFolders != null){
                    for (File file : allMountedFolders){
                        if (file.isDirectory() && !file.getPath().equals("/storage/emulated") && isAcceptedDir(file)){
                            dirs.add(file);
                        }
                    }
                }
            }
        }
        else {
            //We can read the local path, since now we have a previous path
            if (allFiles != null){
                for (File file: allFiles){
                    if (file.isDirectory()){
                        if (isAcceptedDir(file)){
                            dirs.add(file);
                        }
                    }else {
                        if (isAcceptedFile(file)){
                            files.add(file);
                        }
                    }
                }
            }

            // Directories and files are sorted separately by File's pathname order and then
            // joined, so dirs [Music] and files [b.mp3, a.ogg] give Music, a.ogg, b.mp3.
            Collections.sort(dirs);
            Collections.sort(files);

            dirs.addAll(files);
        }
        return dirs;
    }


    @Override
    public int compareTo(@NonNull FileItem another) {
        return 0;
    }

    /**
     * The extension match is case-sensitive, so song.MP3 is rejected.
     */
    private boolean isAcceptedFile(File file){
        return file.getName().endsWith(".mp3") || file.getName().endsWith(".wma") ||
                file.getName().endsWith(".wav") || file.getName().endsWith(".ogg") ||
                file.getName().endsWith(".flac")|| file.getName().endsWith(".aac") ||
                 file.getName().endsWith(".pla");
    }

    private boolean isAcceptedDir(File file){
        return (file.listFiles() != null && file.listFiles().length > 0) && cursorHandler.dirHasAcceptedFiles(file.getPath());
    }
}
