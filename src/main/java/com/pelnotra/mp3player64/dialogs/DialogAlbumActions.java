/*
 * Shows an album's follow-up actions in a full-screen dialog: opening the artist view or adding
 * the whole album to a playlist. Each action button dismisses this dialog before showing the next
 * one. Going to the artist also dismisses any dialogs found under the tags "DialogAlbum",
 * "DialogArtist" and "DialogGenre". The album id and artist name arrive through the arguments
 * bundle set by newInstance.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;

public class DialogAlbumActions extends DialogFragment {

	/*** Views ***/
	private Button btnGoToArtist, btnAddToPlaylist;
	private TextView txtHeader;
	private LinearLayout layoutClose;
	
	/*** Values ***/
	private String mAlbumId, mArtistName;

	
	/**
	 * Stores both values under the keys onCreateView reads back; DialogAlbum passes a null artist
	 * name when no album row was found.
	 */
	public static DialogAlbumActions newInstance(String albumId, String artistName) {
		DialogAlbumActions f = new DialogAlbumActions();
        Bundle args = new Bundle();
        args.putString("albumId", albumId);
        args.putString("artistName", artistName);
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Same full-screen, transparent-background window setup as DialogAlbum.
	 */
	@Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
        	int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(
    				new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }
	
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        
    	return new Dialog(getActivity(), getTheme()){
        };
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.dialog_actions_album, container, false);
		
		mAlbumId = getArguments().getString("albumId");
		mArtistName = getArguments().getString("artistName");
		
		// Set typeface
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext().getResources()
        		.getString(R.string.font_general));
		
		// The typeface is loaded from the asset path named by the font_general string and applied
		// to the header and both buttons.
		txtHeader = (TextView) v.findViewById(R.id.dg_action__album_header);
		txtHeader.setTypeface(tf);
		
		// Go to artist
		btnGoToArtist = (Button) v.findViewById(R.id.dg_action_album_artist);
		btnGoToArtist.setTypeface(tf);
		btnGoToArtist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// This dialog is dismissed first, then the artist dialog is shown through the same
				// fragment manager.
				dismiss();
				
				DialogArtist dialogArtist = DialogArtist.newInstance(mArtistName);
		    	dialogArtist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
	            dialogArtist.show(getFragmentManager(), "DialogArtist");
				// Dismisses the album, artist and genre dialogs found under their tags.
				closeAnotherDialogs();
			}
		});
		
		// Add to playlist
		btnAddToPlaylist = (Button) v.findViewById(R.id.dg_action_album_download_cover);
		// The handler opens the playlist dialog with a null song id and the album id, the reverse
		// of DialogAlbum's single-song call.
		btnAddToPlaylist.setTypeface(tf);
		btnAddToPlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();

                DialogPlaylistAddSong dialogPlaylistAddSong = DialogPlaylistAddSong.newInstance(null, mAlbumId);
                dialogPlaylistAddSong.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogPlaylistAddSong.show(getFragmentManager(), "DialogAddToPlaylist");
            }
        });
		
		// Close
		layoutClose = (LinearLayout) v.findViewById(R.id.dialog_actions_album_close);
		layoutClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dismiss();
			}
		});
		
		return v;
	}
	
	/**
	 * Looks up each tag in the activity's support fragment manager. A found fragment is cast to
	 * DialogFragment and dismissed, and a tag with no fragment is skipped.
	 */
	private void closeAnotherDialogs() {
		
		Fragment openAlbumDialog = getActivity().getSupportFragmentManager().findFragmentByTag("DialogAlbum");
		if (openAlbumDialog != null) {
			DialogFragment df = (DialogFragment) openAlbumDialog;
			df.dismiss();
		}
		
		Fragment openArtistDialog = getActivity().getSupportFragmentManager().findFragmentByTag("DialogArtist");
		if (openArtistDialog != null) {
			DialogFragment df = (DialogFragment) openArtistDialog;
			df.dismiss();
		}
		
		Fragment openGenreDialog = getActivity().getSupportFragmentManager().findFragmentByTag("DialogGenre");
		if (openGenreDialog != null) {
			DialogFragment df = (DialogFragment) openGenreDialog;
			df.dismiss();
		}
	}
}
