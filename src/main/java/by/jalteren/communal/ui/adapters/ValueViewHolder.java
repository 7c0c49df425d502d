/*
 * Holds the views of one listitem_value row. ValuesAdapter fills it when the row is inflated and
 * keeps it in the row's tag, so recycled rows skip findViewById lookups.
 */
package by.jalteren.communal.ui.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ValueViewHolder {
        public TextView dateView;
        public TextView valueView;
        public ImageView trendIcon;
        public ImageView iconView;
        public TextView unitView;
        public TextView commentView;
        public LinearLayout sumLayout;
        public TextView sumView;
        public TextView currencyView;
        public LinearLayout paidLayout;
        public TextView paidView;
}
