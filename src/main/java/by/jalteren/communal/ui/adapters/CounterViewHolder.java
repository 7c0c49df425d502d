package by.jalteren.communal.ui.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Caches a counter row's child views in the row tag, so recycled rows skip the findViewById
 * lookups.
 */
class CounterViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public RelativeLayout trendIcon;
        public TextView dateView;
        public TextView valueView;
        public TextView unitView;
        public TextView commentView;
        public LinearLayout sumLayout;
        public TextView sumView;
        public TextView currencyView;
        public TextView paidView;
}
