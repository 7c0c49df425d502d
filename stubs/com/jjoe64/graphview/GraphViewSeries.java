// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves (only 4.x is,
// with another API). One named series of points with its colour and line thickness.
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {
    final String description;
    final GraphViewSeriesStyle style;
    final GraphViewData[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
        this.description = description;
        this.style = style;
        this.values = values;
    }

    public static class GraphViewSeriesStyle {
        public int color;
        public int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }
}
