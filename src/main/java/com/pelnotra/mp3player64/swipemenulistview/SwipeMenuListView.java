/*
 * Keeps one open row for the whole list in mOpenPosition. Every MenuRow and MenuAdapter.getView
 * read that value, and setOpenPosition writes it. Touches go through dispatchTouchEvent, which
 * feeds them to a GestureDetector before the ListView handles them. A consumed horizontal fling
 * changes the open row, and its final up event reaches the list as a cancel. MenuAdapter wraps the
 * caller's adapter, builds a MenuRow with a fresh menu for each new row view, and rebinds recycled
 * rows. Opening a row slides its content left by the total button width to uncover the buttons at
 * its right end.
 */
package com.pelnotra.mp3player64.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows each carry the menu built by the SwipeMenuCreator. A swipe to the left
 * (or smoothOpenMenu) opens a row's menu, a swipe to the right closes it; a tap on a menu button
 * calls the OnMenuItemClickListener.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @param position position of the row in the adapter
         * @param menu     the row's menu
         * @param index    index of the tapped button in the menu
         * @return true to keep the menu open, false to close it
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Sees every touch event first (in dispatchTouchEvent) and reports flings to SwipeListener.
     */
    private final GestureDetector mGestureDetector;
    /**
     * Flings whose horizontal distance is not beyond this slop neither open nor close a menu.
     */
    private final int mTouchSlop;
    /**
     * Called once per newly built MenuRow; a recycled row keeps the menu it was built with.
     * Without a creator the menu is empty and the row gets no buttons.
     */
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Adapter position of the open row, or INVALID_POSITION when none is open. getView applies it
     * to every row it binds, so rows scrolled in later show the right state.
     */
    private int mOpenPosition = INVALID_POSITION;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(context, new SwipeListener());
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Shows each row of the adapter with its swipe menu.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Cleared so a position from the previous adapter cannot open a row of the new one.
        mOpenPosition = INVALID_POSITION;
        // Null is passed through unwrapped; any other adapter is wrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * Opens the menu of a row and closes the one open before.
     *
     * @param position position of the row
     */
    public void smoothOpenMenu(int position) {
        // Rows currently on screen change at once; any other row picks up the state when getView
        // next binds it.
        setOpenPosition(position);
    }

    /**
     * Only attached children are updated here. Rows hold positions from 0 up, so INVALID_POSITION
     * matches none and closes every row.
     */
    private void setOpenPosition(int position) {
        mOpenPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow) {
                ((MenuRow) child).setOpen(((MenuRow) child).mPosition == position);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // onTouchEvent returns onFling's result for the up event, so this branch runs only when a
        // fling opened or closed a menu. Example: a left fling on row 3 returns true, and the up
        // event becomes a cancel, so the ListView fires no item click for row 3.
        if (mGestureDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // the swipe opened or closed a menu: it is no tap on the row
            MotionEvent cancel = MotionEvent.obtain(ev);
            // A copy is changed and recycled, so the caller's event is left untouched.
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return handled;
        }
        // All other events, including the up of a fling that changed nothing, reach the list
        // unchanged.
        return super.dispatchTouchEvent(ev);
    }

    private final class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without both start and end events there is no distance to measure.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Example with a slop of 24 px: dx -120, dy 30 passes; dx -20 or dx -50 with dy 80
            // returns false.
            if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) <= mTouchSlop) {
                return false;
            }
            // Negative dx is a right-to-left swipe, which opens the menu.
            if (dx < 0) {
                // The row is taken from the start point, so the row where the swipe began opens
                // even if the finger ends over another row.
                int position = pointToPosition((int) e1.getX(), (int) e1.getY());
                if (position == INVALID_POSITION) {
                    return false;
                }
                setOpenPosition(position);
            } else {
                // Closing with no row open consumes nothing, so the up event goes on as usual.
                if (mOpenPosition == INVALID_POSITION) {
                    return false;
                }
                // Closes whichever row is open, not only the row under the finger.
                setOpenPosition(INVALID_POSITION);
            }
            // True tells dispatchTouchEvent to replace the up event with a cancel.
            return true;
        }
    }

    /**
     * Row view: the adapter's view with the menu buttons at its right end, shown when open.
     */
    private final class MenuRow extends FrameLayout {

        /**
         * Holds one button per menu item; it is hidden whenever the row is closed.
         */
        private final LinearLayout mMenuView;
        /**
         * Sum of the item widths, used as the slide distance of the content when open.
         */
        private final int mMenuWidth;
        private View mContentView;
        /**
         * Rewritten by getView on each bind; the button listeners read it at click time, so a
         * recycled row reports its current position.
         */
        private int mPosition;

        MenuRow(Context context, View contentView, final SwipeMenu menu) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);

            int menuWidth = 0;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                // Captured per button so each listener reports its own index in the menu.
                final int index = i;
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                button.setText(item.getTitle());
                button.setGravity(Gravity.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener, or when the listener returns false, every row closes;
                        // true keeps the menu open.
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index)) {
                            setOpenPosition(INVALID_POSITION);
                        }
                    }
                });
                // Button width comes from the item; the height fills the row.
                mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            mMenuWidth = menuWidth;

            // The menu sits at the end edge and is only as wide as its buttons.
            addView(mMenuView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, Gravity.END));
            setContentView(contentView);
        }

        void setContentView(View contentView) {
            // The wrapped adapter often returns the same view it got as convertView; the remove
            // and re-add are then skipped.
            if (contentView == mContentView) {
                return;
            }
            if (mContentView != null) {
                removeView(mContentView);
            }
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            // The content's own height is kept when it has layout params; its width is always
            // forced to match the row.
            int height = (params != null) ? params.height : LayoutParams.WRAP_CONTENT;
            // first child, so the menu is drawn over it
            addView(contentView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
            mContentView = contentView;
        }

        void setOpen(boolean open) {
            mMenuView.setVisibility(open ? VISIBLE : GONE);
            // Example: two items of 90 px each give mMenuWidth 180, so an open row's content
            // shifts to -180 and uncovers both buttons.
            mContentView.setTranslationX(open ? -mMenuWidth : 0);
        }
    }

    /**
     * Wraps the user's adapter so each row view is a MenuRow around the adapter's view.
     */
    private final class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            // A recycled row keeps its menu and hands its old content view to the wrapped adapter
            // for reuse.
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.setContentView(mAdapter.getView(position, row.mContentView, parent));
            } else {
                // A new row gets a fresh menu from the creator.
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), mAdapter.getView(position, null, parent), menu);
            }
            // Position and open state are set on every bind, so a recycled row never keeps the
            // state of the row it showed before.
            row.mPosition = position;
            row.setOpen(position == mOpenPosition);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its change notices reach the ListView
            // directly.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types come from the wrapped adapter, so a MenuRow is only recycled for rows of
            // the content type it already holds.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
