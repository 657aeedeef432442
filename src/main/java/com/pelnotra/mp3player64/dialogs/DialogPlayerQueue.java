/*
 * Shows the music service's current playing queue in a full-screen dialog where the user can tap a
 * song to play it, drag songs to reorder them and swipe songs away. Each change is written back to
 * MusicService as a fresh copy of the adapter's items, and the song index is adjusted so it still
 * points at the same song. The service is fetched from MainActivity in onCreateView and shared by
 * all listeners; if it is missing or its queue is empty, only a toast is shown and the list gets
 * no adapter. A save button opens DialogNewPlaylist with tag "Queue" to copy the queue into a new
 * playlist.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.list_adapter.ListAdapterSwipeListView;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.ListType;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.util.ArrayList;

public class DialogPlayerQueue extends DialogFragment {

    /**
     * Taken from MainActivity in onCreateView and possibly null, which both the list setup and the
     * save button check.
     */
    private MusicService mService;

    public DialogPlayerQueue() {
        // Empty constructor required for dialog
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
        View v = inflater.inflate(R.layout.dialog_player_queue, container, false);

        TextView txtHeader = (TextView) v.findViewById(R.id.dg_player_queue_txt_header);
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext().getResources().getString(R.string.font_general));
        txtHeader.setTypeface(tf);

        mService = ((MainActivity) getActivity()).getMusicService();

        if (mService != null && mService.getPlayingSongList()!=null && mService.getPlayingSongList().size() > 0) {

            final DynamicListView mDynamicListView = (DynamicListView) v.findViewById(R.id.dialog_playlist_listview);
            // The adapter is given the service's list itself; every later change hands the service
            // a new ArrayList built from adapter.getItems().
            final ListAdapterSwipeListView adapter = new ListAdapterSwipeListView(getActivity(), mService, "PlayerQueue", mService.getPlayingSongList());
            AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
            animAdapter.setAbsListView(mDynamicListView);
            assert animAdapter.getViewAnimator() != null;
            // Rows fade in, with the animation starting 200 ms after the list appears.
            animAdapter.getViewAnimator().setInitialDelayMillis(200);
            mDynamicListView.setAdapter(animAdapter);

            //Drag and drop
            mDynamicListView.enableDragAndDrop();
            // Dragging starts only from the handle view with this id in each row, so taps
            // elsewhere still reach the item click listener.
            mDynamicListView.setDraggableManager(new TouchViewDraggableManager(R.id.list_item_player_songs_draganddrop_touchview));
            // Scrolls the list so the song at the service's current index is in view.
            mDynamicListView.setSelection((int) mService.getSongIndex());
            mDynamicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row position is used directly as the queue index, which works
                    // because the list and the service queue are kept in the same order.
                    mService.setSongIndex(position);
                    mService.playSong();
                    adapter.notifyDataSetChanged();
                }
            });


            //Update the queue order after an item was moved
            mDynamicListView.setOnItemMovedListener(new OnItemMovedListener() {
                @Override
                public void onItemMoved(final int originalPosition, final int newPosition) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The new order is saved with the current list type kept, whereas
                            // swipes switch the type to CUSTOM.
                            mService.setPlayingSongList(new ArrayList<>(adapter.getItems()), mService.getPlayingListType());
                            int index = (int) mService.getSongIndex();
                            // Keeps the index on the same song. With index 2: moving the playing
                            // song from 2 to 0 gives 0, moving 0 to 4 gives 1, moving 5 to 1 gives
                            // 3, and moving 4 to 6 leaves 2.
                            if (index == originalPosition)
                                mService.setSongIndex(newPosition);
                            else if (originalPosition < index && newPosition >= index)
                                mService.setSongIndex(index - 1);
                            else if (originalPosition > index && newPosition <= index)
                                mService.setSongIndex(index + 1);
                        }
                    };
                    // on the main thread, as the taps and swipes that read the same queue
                    runnable.run();
                    // Redraws the rows after the service's list and index have changed.
                    adapter.notifyDataSetChanged();
                }
            });

            mDynamicListView.enableSwipeToDismiss(new OnDismissCallback() {
                @Override
                public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {

                    // Positions arrive highest first, so removing one row does not shift the
                    // positions still to come.
                    for (int position : reverseSortedPositions) {

                        //Make sure you cannot empty queue
                        if (adapter.getCount() <= 1) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.dg_player_queue_end_of_list), Toast.LENGTH_SHORT).show();
                            // The remaining swiped positions are skipped as well, so at least one
                            // song is always left.
                            break;
                        }

                        //Remove the song from the queue
                        adapter.remove(position);
                        // The adapter has already dropped the row, but the service still holds the
                        // old list here, so getSongIndex and the size below refer to the old
                        // queue. With index 3, removing position 1 lowers the index to 2, while
                        // removing position 5 leaves it at 3.
                        if (position != mService.getSongIndex()) {
                            if (position < mService.getSongIndex())
                                mService.setSongIndex((int) mService.getSongIndex() - 1);
                            mService.setPlayingSongList(new ArrayList<>(adapter.getItems()), ListType.CUSTOM);
                        } else {
                            //If last song play the first song, or play the following song
                            if (position == mService.getPlayingSongList().size() - 1) {
                                // The size comparison uses the old list: removing the playing song
                                // at position 5 of 6 jumps to index 0, which is the same song in
                                // the old and new list, so playing before the list is replaced
                                // stays consistent.
                                mService.setSongIndex(0);
                                mService.playSong();
                                mService.setPlayingSongList(new ArrayList<>(adapter.getItems()), ListType.CUSTOM);
                            } else {
                                // playNext runs against the old list; then the index is lowered by
                                // one and the shortened list is installed.
                                mService.playNext();
                                mService.setSongIndex((int) mService.getSongIndex() - 1);
                                mService.setPlayingSongList(new ArrayList<>(adapter.getItems()), ListType.CUSTOM);
                            }
                            // After the playing song is removed the loop stops, so lower positions
                            // swiped in the same gesture stay in the list.
                            break;
                        }
                    }
                }
            });
        } else {
            // Without songs the list has no adapter, but the close and save buttons below are
            // still wired.
            Toast.makeText(getActivity(), getResources().getString(R.string.dg_player_queue_no_songs), Toast.LENGTH_LONG).show();
        }

        //Close Dialog
        LinearLayout layoutClose = (LinearLayout) v.findViewById(R.id.dg_player_queue_close);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Save Queue playlist
        LinearLayout layoutSaveAsPlaylist = (LinearLayout) v.findViewById(R.id.dg_queue_layout_save);
        layoutSaveAsPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Only save when the queue has songs
                if (mService != null && mService.getPlayingSongList() != null && mService.getPlayingSongList().size() > 0) {
                    DialogNewPlaylist dialogNewPlaylist = DialogNewPlaylist.newInstance("Queue");
                    // The style set here is what DialogNewPlaylist's onCreateDialog reads through
                    // getTheme.
                    dialogNewPlaylist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    // The queue dialog is not dismissed, so it is still there when the
                    // new-playlist dialog closes.
                    dialogNewPlaylist.show(getFragmentManager(), "DialogNewPlaylist");
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.dg_player_queue_no_songs), Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;
    }
}
