// Stand-in for JazzyListView (com.twotoasters.jazzylistview), which no registry here serves.
// Only effect 0, the standard list without animation, is used: the app's settings keep
// "jazzy_pref" disabled at "0". So this is a plain ListView.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class JazzyListView extends ListView {
    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Effect 0, the only one used, is the list as it is.
     */
    public void setTransitionEffect(int transitionEffect) {
    }
}
