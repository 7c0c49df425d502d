// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves (only 4.x is,
// with another API). Draws the n-th point of each series as a bar in the n-th of equal slots
// (the x values only order the points), the series side by side; bars stand on zero.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BarGraphView extends GraphView {

    public BarGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected boolean includesZero() {
        return true;
    }

    @Override
    protected float labelX(int i, int count, RectF plot) {
        // Labels stand under the middle of the slots.
        return plot.left + (i + 0.5f) * plot.width() / count;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, GraphViewSeries series, int index, int seriesCount,
                              RectF plot) {
        float slot = plot.width() / getMaxPointCount();
        float gap = slot / 10;
        float barWidth = (slot - 2 * gap) / seriesCount;
        float zero = toY(0, plot);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series.values.length; i++) {
            float left = plot.left + i * slot + gap + index * barWidth;
            float y = toY(series.values[i].getY(), plot);
            canvas.drawRect(left, Math.min(y, zero), left + barWidth, Math.max(y, zero), paint);
        }
    }
}
