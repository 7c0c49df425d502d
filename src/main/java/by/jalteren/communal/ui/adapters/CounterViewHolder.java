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
        public ImageView dateView;
        public TextView valueView;
        public RelativeLayout trendIcon;
        public TextView iconView;
        public TextView unitView;
        public TextView commentView;
        public TextView sumLayout;
        public LinearLayout sumView;
        public TextView currencyView;
        public TextView paidLayout;
        public TextView paidView;
}
