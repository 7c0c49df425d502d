// Stand-in for JazzyListView (com.twotoasters.jazzylistview), which no registry here serves.
// Effect 0 is the standard list with no animation; every other effect lets the rows that scroll
// into view fade in and slide in from the side they come from.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class JazzyListView extends ListView implements AbsListView.OnScrollListener {
    public static final int STANDARD = 0;

    private int transitionEffect = STANDARD;
    private OnScrollListener onScrollListener;
    private int firstVisible = -1;
    private int lastVisible = -1;

    public JazzyListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setTransitionEffect(int transitionEffect) {
        this.transitionEffect = transitionEffect;
    }

    /**
     * The list listens to its own scrolling, and passes it on to the listener set here.
     */
    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int last = firstVisibleItem + visibleItemCount - 1;
        // Rows shown at the first layout are not animated, only those that scroll in later.
        if (transitionEffect != STANDARD && firstVisible != -1) {
            for (int position = firstVisibleItem; position < firstVisible && position <= last; position++) {
                animateIn(getChildAt(position - firstVisibleItem), -1);
            }
            for (int position = Math.max(lastVisible + 1, firstVisibleItem); position <= last; position++) {
                animateIn(getChildAt(position - firstVisibleItem), 1);
            }
        }
        if (visibleItemCount > 0) {
            firstVisible = firstVisibleItem;
            lastVisible = last;
        }
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * direction -1: the row comes in at the top, 1: at the bottom.
     */
    private void animateIn(View child, int direction) {
        if (child == null) {
            return;
        }
        child.setAlpha(0f);
        child.setTranslationY(direction * child.getHeight() / 2f);
        child.animate().alpha(1f).translationY(0f).setDuration(300).start();
    }
}
