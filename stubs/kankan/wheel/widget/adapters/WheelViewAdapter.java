// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry here serves.
// The items a WheelView shows, each as a view.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /**
     * The view of the item at index (null outside the items), reusing cachedView when given.
     */
    View getItem(int index, View cachedView, ViewGroup parent);
}
