package com.pelnotra.mp3player64.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player64.R;

/**
 * Shows a toast when the default link handling throws, instead of letting the touch crash the app.
 */
public class MovementCheck extends LinkMovementMethod {

    private final Context mContext;

    public MovementCheck(Context context) {
        mContext = context;
    }

    /**
     * Handles the event when user clicks on a link.
     *
     * @param widget TextView on which the link is clicked
     * @param buffer Spannable reference
     * @param event  Motion Event, to check UP, Down, MOVE
     * @return whether the event was handled
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Starts true so a failed link click still counts as consumed.
        boolean handled = true;

        try {
            handled = super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            // Any exception from the default handler lands here, such as no app being able to open
            // the link.
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.link_movement_error),
                    Toast.LENGTH_LONG).show();
        }
        return handled;
    }
}
