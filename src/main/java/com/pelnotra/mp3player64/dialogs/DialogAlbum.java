/*
 * Shows one album as a full-screen dialog. The dialog has a header with the name, artist, song
 * count and cover art, a swipe-menu list of the album's songs, and buttons to play or queue the
 * whole album. onCreateView reads the album row once and closes it, but the songs cursor stays
 * open for the list adapter until onDestroyView. A background thread builds albumSongList from the
 * same album id, and the per-song and whole-album play and queue actions read that list, so they
 * find no songs until the thread finishes. Cover art comes from the local album-art provider or,
 * when the auto-download setting is on, from a Last.fm lookup in LoadAlbumImage that falls back to
 * the local image.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.cursor_adapter.CursorAdapterAlbumSongs;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenu;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenuCreator;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenuItem;
import com.pelnotra.mp3player64.swipemenulistview.SwipeMenuListView;
import com.pelnotra.mp3player64.utils.ListType;
import com.pelnotra.mp3player64.utils.Utilities;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

import de.umass.lastfm.Album;
import de.umass.lastfm.ImageSize;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogAlbum extends DialogFragment {

	/*** Views ***/
	private View mDialogView;
	private LinearLayout mLayoutActions;
	private TextView txtAlbumName, txtAlbumArtist, txtAlbumNumSongs;
	private ImageView imgAlbum;
	private SwipeMenuListView listViewAlbumSongs;
	private CoordinatorLayout coordinatorLayout;
	private Snackbar snackbar;

	/*** Objects ***/
	private Utilities utilities;
	/**
	 * cursorAlbumRow is used and closed within onCreateView; cursorAlbumSongs backs the list
	 * adapter and is closed in onDestroyView.
	 */
	private Cursor cursorAlbumRow, cursorAlbumSongs;
	private CursorHandler cursorHandler;
	private CursorAdapterAlbumSongs cursorAdapterAlbumSongs;
	/**
	 * Written once by the thread started in onCreateView and read by handlers on the main thread;
	 * volatile so they see the finished list, and null until then.
	 */
	private volatile List<Song> albumSongList;
	/**
	 * Holds the song matched by id in the per-song queue action.
	 */
	private Song tempSong;
	private PreferenceHandler preferenceHandler;
	private Uri albumArtUri;

	/*** Values ***/
	private String mAlbumId, mAlbumName, mAlbumArtist;

	
    /**
     * The album id travels in the arguments bundle so it is still there when the fragment is
     * re-created; onCreateView reads it back under the same "albumId" key.
     */
    public static DialogAlbum newInstance(String albumId) {
    	DialogAlbum f = new DialogAlbum();
        Bundle args = new Bundle();
        args.putString("albumId", albumId);
        f.setArguments(args);
        return f;
	}
    
	/**
	 * Stretches the window to fill the screen and clears its background so only the inflated
	 * layout's own background shows; getDialog() is null when the fragment is not shown as a
	 * dialog, hence the check.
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

    /**
     * A plain Dialog using the theme that callers pass through setStyle before show().
     */
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        
    	return new Dialog(getActivity(), getTheme()){
        };
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mDialogView = inflater.inflate(R.layout.dialog_album, container, false);
		
		mAlbumId = getArguments().getString("albumId");
		
		utilities = new Utilities();
		cursorHandler = new CursorHandler(getActivity());
		preferenceHandler = new PreferenceHandler(getActivity());
		
		coordinatorLayout = (CoordinatorLayout) mDialogView.findViewById(R.id.dg_album_layout);
		
		txtAlbumName = (TextView) mDialogView.findViewById(R.id.dg_album_name);
		txtAlbumArtist = (TextView) mDialogView.findViewById(R.id.dg_album_artist);
		txtAlbumNumSongs = (TextView) mDialogView.findViewById(R.id.dg_album_num_songs);
		
		// Load Album
		cursorAlbumRow = cursorHandler.loadAlbumCursorById(mAlbumId);
				
		// Header and cover are filled only when the provider returns a row; otherwise the text
		// views keep their layout defaults and mAlbumName and mAlbumArtist stay null.
		if ( cursorAlbumRow != null && cursorAlbumRow.getCount() > 0 ) {
			
			cursorAlbumRow.moveToFirst();
			
			// The numeric id is read back from the row to build the album-art URI below, separate
			// from the string mAlbumId used for queries.
			int albumId = cursorAlbumRow.getInt(cursorAlbumRow.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
			String albumNumOfSongs = cursorAlbumRow.getString(cursorAlbumRow.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
			mAlbumName = cursorAlbumRow.getString(cursorAlbumRow.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
			mAlbumArtist = cursorAlbumRow.getString(cursorAlbumRow.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
			
			txtAlbumName.setText((mAlbumName != null) ? mAlbumName : "");
			txtAlbumArtist.setText((mAlbumArtist != null) ? mAlbumArtist : "");
			
			// The count is shown as the provider gives it, so an album of 12 tracks reads "12
			// Songs".
			String numSongs = albumNumOfSongs + " " + "Songs";
			txtAlbumNumSongs.setText(numSongs);
	    	
	        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources()
	        		.getString(R.string.font_general));
	        
	        txtAlbumName.setTypeface(tf);
	        txtAlbumArtist.setTypeface(tf);
	        txtAlbumNumSongs.setTypeface(tf);
			
			imgAlbum = (ImageView) mDialogView.findViewById(R.id.dg_album_bmp);
			
			Uri sArtworkUri = Uri
			        .parse("content://media/external/audio/albumart");
			
			albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
			
			// Find bmp
			if (preferenceHandler.getSettingsAutoDownloadAlbumArt()) {

				// The task reads mAlbumName and mAlbumArtist, which must be set above before it
				// runs.
				new LoadAlbumImage().execute();

			} else {

				// A Glide failure is only logged, and the image view keeps what the layout gave
				// it.
				try {

					Glide.with(getActivity()).load(albumArtUri).asBitmap()
							.into(imgAlbum);

				} catch (Exception | Error e1) {
					
					e1.printStackTrace();
				}
			}
		}
		// All needed values are already copied into fields and views, so the row cursor can be
		// closed at once.
		if (cursorAlbumRow != null) {
			cursorAlbumRow.close();
		}

		// Load Album songs
		listViewAlbumSongs = (SwipeMenuListView) mDialogView.findViewById(R.id.dg_album_listview);

		// Unlike the row cursor, this one stays open because the adapter reads rows from it as the
		// list scrolls.
		cursorAlbumSongs = cursorHandler.loadAlbumSongsCursor(mAlbumId);

		// The list, its menus and the play and queue buttons are wired only when the album has at
		// least one song; with none, those buttons get no click listener.
		if ( cursorAlbumSongs != null && cursorAlbumSongs.getCount() > 0 && cursorAlbumSongs.moveToFirst() ) {

			// Posting defers adapter creation to a later pass of the main-thread queue, so
			// cursorAdapterAlbumSongs is null until then, and the menu click handler relies on it.
			new Handler().post(new Runnable() {

				@Override
				public void run() {

					cursorAdapterAlbumSongs = new CursorAdapterAlbumSongs(getActivity(), cursorAlbumSongs);
	
					// The wrapper animates rows as they appear and needs the list view set before
					// it becomes the adapter.
					ScaleInAnimationAdapter mAnimAdapter = new ScaleInAnimationAdapter(cursorAdapterAlbumSongs);
					mAnimAdapter.setAbsListView(listViewAlbumSongs);
					listViewAlbumSongs.setAdapter(mAnimAdapter);
				}
			});
			
			// Fill album list on background thread
			Runnable runnableAlbumSongs = new Runnable() {

				@Override
				public void run() {
					
					// Queries the provider off the main thread; the UI handlers see the result
					// through the volatile field.
					albumSongList = cursorHandler.getSongsByAlbumId(mAlbumId);
				}
			};
			new Thread(runnableAlbumSongs).start();

			// Set swipe menu creator
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@Override
				public void create(SwipeMenu menu) {

					// Items are added in the order play, queue, playlist, edit, and
					// onMenuItemClick switches on this position as index 0 to 3.
					SwipeMenuItem itemPlay = new SwipeMenuItem(getActivity());
					// dp2px turns 60dp into pixels for the current screen density, giving each
					// item the same width.
					itemPlay.setWidth(utilities.dp2px(60, getActivity()));
					itemPlay.setIcon(R.drawable.ic_play_dg);
					itemPlay.setTitle(R.string.dg_menu_play);
					menu.addMenuItem(itemPlay);

					SwipeMenuItem itemQueue = new SwipeMenuItem(getActivity());
					itemQueue.setWidth(utilities.dp2px(60, getActivity()));
					itemQueue.setIcon(R.drawable.ic_queue_dg);
					itemQueue.setTitle(R.string.dg_menu_queue);
					menu.addMenuItem(itemQueue);

					SwipeMenuItem itemPlaylist = new SwipeMenuItem(getActivity());
			        itemPlaylist.setWidth(utilities.dp2px(60, getActivity()));
			        itemPlaylist.setIcon(R.drawable.ic_heart_grey);
			        itemPlaylist.setTitle(R.string.dg_menu_playlist);
			        menu.addMenuItem(itemPlaylist);

					SwipeMenuItem itemEdit = new SwipeMenuItem(getActivity());
					itemEdit.setWidth(utilities.dp2px(60, getActivity()));
					itemEdit.setIcon(R.drawable.ic_edit_dg);
					itemEdit.setTitle(R.string.dg_menu_edit);
					menu.addMenuItem(itemEdit);
				}
			};
			listViewAlbumSongs.setMenuCreator(creator);
			listViewAlbumSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A plain tap opens the row's swipe menu, so the actions are reachable without
					// a swipe.
					listViewAlbumSongs.smoothOpenMenu(position);
				}
			});

			// Set click listener
			listViewAlbumSongs.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

					// The adapter hands back its cursor moved to this row, so the _ID read next
					// belongs to the tapped song.
					Cursor cursorAlbumSong = (Cursor) cursorAdapterAlbumSongs.getItem(position);

					// Get selected album song
					final int memberAudioId = cursorAlbumSong.getInt( cursorAlbumSong
							.getColumnIndexOrThrow(MediaStore.Audio.Media._ID) );

					switch (index) {

						case 0:
							// Gives the service a copy of the album list, points its index at the
							// tapped song and starts playback; if the list is not built yet the
							// runnable returns without playing.
							new Handler().post(new Runnable() {

								@Override
								public void run() {

									if (albumSongList == null) {
										return;
									}

									((MainActivity) getActivity()).getMusicService().setPlayingSongList(new ArrayList<>(albumSongList), ListType.ALBUM);

									// The tapped song is found by comparing ids. If its _ID is 57
									// and it is third in the list, the index becomes 2. With no
									// match, setSongIndex is not called.
									for (int i = 0; i < albumSongList.size(); i++) {

										if (albumSongList.get(i).getID() == memberAudioId) {

											((MainActivity) getActivity()).getMusicService().setSongIndex(i);
										}
									}

									((MainActivity) getActivity()).getMusicService().playSong();
								}
							});

							snackbar = Snackbar.make(coordinatorLayout,
									getString(R.string.dg_general_play_song), Snackbar.LENGTH_SHORT);
							snackbar.show();
							break;

						case 1:
							// Cleared so the song from an earlier queue action is not kept.
							tempSong = null;

							new Handler().post(new Runnable() {

								@Override
								public void run() {

									// The null check in the loop condition ends the loop at once
									// while the list is not built, so nothing is queued.
									for (int i = 0; albumSongList != null && i < albumSongList.size(); i++) {

										if (albumSongList.get(i).getID() == memberAudioId) {

											tempSong = albumSongList.get(i);

											((MainActivity) getActivity()).getMusicService().addSongToQueue(tempSong);
										}
									}
								}
							});

							snackbar = Snackbar.make(coordinatorLayout,
									getString(R.string.dg_general_add_song_queue), Snackbar.LENGTH_SHORT);
							snackbar.show();
							break;

						case 2:
							// Passes the song id and a null second argument; DialogAlbumActions
							// calls the same factory with null first and the album id second.
							DialogPlaylistAddSong dialogPlaylistAddSong = DialogPlaylistAddSong.newInstance(String.valueOf(memberAudioId), null);
					    	dialogPlaylistAddSong.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
				            dialogPlaylistAddSong.show(getFragmentManager(), "DialogAddToPlaylist");
							break;

						case 3:
							DialogTagEditor dialogTagEditor = DialogTagEditor.newInstance(memberAudioId);
					    	dialogTagEditor.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
				            dialogTagEditor.show(getFragmentManager(), "DialogTagEditor");
							break;

						default:
							break;
					}

					return false;
				}
			});

			// Play album songs
			LinearLayout layoutPlay = (LinearLayout) mDialogView.findViewById(R.id.dg_album_play);
			layoutPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// the list is filled by the thread above; a tap before that finds none yet
					if (albumSongList != null && albumSongList.size() > 0) {

						// The whole-album setup runs on a new thread and hands the service a copy
						// of the list, starting playback at index 0.
						Runnable runnablePlayAll = new Runnable() {

							@Override
							public void run() {

								((MainActivity) getActivity()).getMusicService().setPlayingSongList(new ArrayList<>(albumSongList), ListType.ALBUM);

								((MainActivity) getActivity()).getMusicService().setSongIndex(0);

								((MainActivity) getActivity()).getMusicService().playSong();
							}
						};
						new Thread(runnablePlayAll).start();

						Snackbar snackbar = Snackbar.make(coordinatorLayout,
								getString(R.string.dg_general_play_album), Snackbar.LENGTH_SHORT);
						snackbar.show();

					} else {

						Snackbar snackbar = Snackbar.make(coordinatorLayout,
								getString(R.string.dg_player_queue_no_songs), Snackbar.LENGTH_SHORT);
						snackbar.show();
					}
				}
			});

			// Queue album songs
			LinearLayout layoutQueue = (LinearLayout) mDialogView.findViewById(R.id.dg_album_queue);
			layoutQueue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (albumSongList != null && albumSongList.size() > 0) {

						// Passes the field's list itself, not a new ArrayList as the play action
						// does.
						Runnable runnableQueueAll = new Runnable() {

							@Override
							public void run() {

								((MainActivity) getActivity()).getMusicService().addSongListToQueue(albumSongList);
							}
						};
						new Thread(runnableQueueAll).start();

						Snackbar snackbar = Snackbar.make(coordinatorLayout,
								getString(R.string.dg_general_add_album_queue), Snackbar.LENGTH_SHORT);
						snackbar.show();

					} else {

						Snackbar snackbar = Snackbar.make(coordinatorLayout,
								getString(R.string.dg_player_queue_no_songs), Snackbar.LENGTH_SHORT);
						snackbar.show();
					}
				}
			});
		}
		
		// Wired even when the album has no songs; mAlbumArtist is null here if no album row was
		// found.
		mLayoutActions = (LinearLayout) mDialogView.findViewById(R.id.dg_album_actions);
        mLayoutActions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                DialogAlbumActions dialogAlbumActions = DialogAlbumActions.newInstance(mAlbumId, mAlbumArtist);
            	dialogAlbumActions.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogAlbumActions.show(getFragmentManager(), "AlbumActions");
            }
        });
		
		ImageButton btnClose = (ImageButton) mDialogView.findViewById(R.id.dg_album_close);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dismiss();
			}
		});
		
		return mDialogView;
	}

	/**
	 * Closes the songs cursor the adapter has read from since onCreateView; the row cursor was
	 * closed there already.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cursorAlbumSongs != null) {
			cursorAlbumSongs.close();
		}
	}

	/**
	 * Looks up the album on Last.fm off the main thread, then loads the extra-large image URL into
	 * imgAlbum, or the local album-art URI when no URL came back. A progress dialog is shown in
	 * onPreExecute and dismissed at the end of onPostExecute.
	 */
	private class LoadAlbumImage extends AsyncTask<Void, Void, Void> {

		/**
		 * Built when the task object is constructed, so getActivity() must be non-null when
		 * execute is called.
		 */
		private final SpotsDialog pdSaving = new SpotsDialog(getActivity(), R.style.ProgressDialogGeneral);

		/**
		 * Set only by doInBackground; stays null if the lookup throws or returns no album.
		 */
		private String imageUrl = null;
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			pdSaving.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// Names are trimmed before the query; a null name makes trim throw, which the
				// catch below logs, leaving imageUrl null and sending onPostExecute to the local
				// image.
				Album album = Album.getInfo(mAlbumArtist.trim(), mAlbumName.trim(), 
						getActivity().getResources().getString(R.string.last_fm_key));
				
				if (album != null) {
					
					imageUrl = album.getImageURL(ImageSize.EXTRALARGE);
				}
		        
			} catch (Exception e) {
				
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			if (getActivity() == null) {
				// the dialog has closed: there is no screen left to show the image on
				pdSaving.dismiss();
				return;
			}

			// An empty URL is treated the same as no URL.
			if (imageUrl != null && !imageUrl.equals("")) {
				
				try {
					
					Glide.with(getActivity())
					.load(imageUrl)
					.asBitmap()
					.into(imgAlbum);
					
				} catch (Exception | Error e) {
					
					e.printStackTrace();
					
					// If Glide throws for the remote URL, the local provider image is tried from
					// inside the catch.
					Glide.with(getActivity())
					.load(albumArtUri)
					.asBitmap()
					.into(imgAlbum);
				}
				
			} else {
				
				try {
					
					Glide.with(getActivity())
					.load(albumArtUri)
					.asBitmap()
					.into(imgAlbum);
				
				} catch (Exception | Error e) {
					
					e.printStackTrace();
				}
			}

			// Reached on every path where the activity still exists, so the progress dialog does
			// not stay open.
			pdSaving.dismiss();
		}
	}
}
