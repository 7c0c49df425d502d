// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves (only 4.x is,
// with another API). Draws each series as a line through its points, optionally with the points.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class LineGraphView extends GraphView {
    private boolean drawDataPoints;
    private float dataPointsRadius = 10f;

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
        invalidate();
    }

    public void setDataPointsRadius(float dataPointsRadius) {
        this.dataPointsRadius = dataPointsRadius;
        invalidate();
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, GraphViewSeries series, int index, int seriesCount,
                              RectF plot) {
        Path path = new Path();
        for (int i = 0; i < series.values.length; i++) {
            float x = toX(series.values[i].getX(), plot);
            float y = toY(series.values[i].getY(), plot);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(series.style.thickness);
        canvas.drawPath(path, paint);
        if (drawDataPoints) {
            paint.setStyle(Paint.Style.FILL);
            for (GraphViewData data : series.values) {
                canvas.drawCircle(toX(data.getX(), plot), toY(data.getY(), plot), dataPointsRadius, paint);
            }
        }
    }
}
