/*
 * Stand-in for the leanback library's HorizontalGridView (com.android.support:leanback-v17),
 * which no registry serves at a usable version. The artist dialog gives it its own horizontal
 * layout manager and adapter, so it is a plain RecyclerView that inflates from XML.
 */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class HorizontalGridView extends RecyclerView {

    public HorizontalGridView(Context context) {
        super(context);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
