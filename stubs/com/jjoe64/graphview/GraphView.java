// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves (only 4.x is,
// with another API). A view that draws its series over a grid scaled to the lowest and highest
// values of all series, with x labels below, y labels on the left, and a legend when shown.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {
    private static final int VERTICAL_LABELS = 5;

    public static class GraphViewData {
        private final double valueX;
        private final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public double getX() {
            return valueX;
        }

        public double getY() {
            return valueY;
        }
    }

    public enum LegendAlign {
        TOP, MIDDLE, BOTTOM
    }

    private final GraphViewStyle graphViewStyle = new GraphViewStyle();
    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] horizontalLabels;
    private boolean showLegend;
    private LegendAlign legendAlign = LegendAlign.MIDDLE;
    private double minX, maxX, minY, maxY;

    public GraphView(Context context, String title) {
        super(context);
    }

    public GraphViewStyle getGraphViewStyle() {
        return graphViewStyle;
    }

    /**
     * Scrolling moves a viewport, and none is ever set: the whole range is always in view, so there
     * is nothing to scroll and the flag changes nothing.
     */
    public void setScrollable(boolean scrollable) {
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        invalidate();
    }

    public void setLegendAlign(LegendAlign legendAlign) {
        this.legendAlign = legendAlign;
        invalidate();
    }

    /**
     * Labels written under the graph instead of the ones formatLabel makes.
     */
    public void setHorizontalLabels(String[] horizontalLabels) {
        this.horizontalLabels = horizontalLabels;
        invalidate();
    }

    public void addSeries(GraphViewSeries graphViewSeries) {
        series.add(graphViewSeries);
        invalidate();
    }

    /**
     * The text of an x label (isValueX) or a y label. The digits after the point follow the range.
     */
    protected String formatLabel(double value, boolean isValueX) {
        double range = isValueX ? maxX - minX : maxY - minY;
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(range < 0.1 ? 4 : range < 10 ? 2 : range < 100 ? 1 : 0);
        return format.format(value);
    }

    protected abstract void drawSeries(Canvas canvas, Paint paint, GraphViewSeries series, int index,
                                       int seriesCount, RectF plot);

    /**
     * Whether the y range is stretched to take in zero.
     */
    protected boolean includesZero() {
        return false;
    }

    /**
     * Where the i-th of count x labels stands: spread from edge to edge.
     */
    protected float labelX(int i, int count, RectF plot) {
        return count == 1 ? plot.centerX() : plot.left + i * plot.width() / (count - 1);
    }

    protected final float toX(double x, RectF plot) {
        return (float) (plot.left + (x - minX) / (maxX - minX) * plot.width());
    }

    protected final float toY(double y, RectF plot) {
        return (float) (plot.bottom - (y - minY) / (maxY - minY) * plot.height());
    }

    protected final int getMaxPointCount() {
        int count = 1;
        for (GraphViewSeries s : series) {
            count = Math.max(count, s.values.length);
        }
        return count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!findRanges()) {
            return;
        }
        float textSize = graphViewStyle.getTextSize();
        float border = textSize;
        paint.setTextSize(textSize);
        paint.setStrokeWidth(0);

        String[] verticalLabels = new String[VERTICAL_LABELS];
        float verticalLabelsWidth = 0;
        for (int i = 0; i < VERTICAL_LABELS; i++) {
            verticalLabels[i] = formatLabel(maxY - i * (maxY - minY) / (VERTICAL_LABELS - 1), false);
            verticalLabelsWidth = Math.max(verticalLabelsWidth, paint.measureText(verticalLabels[i]));
        }
        // The right margin leaves room for half of the last x label.
        RectF plot = new RectF(getPaddingLeft() + verticalLabelsWidth + border, border,
                getWidth() - getPaddingRight() - 2 * border, getHeight() - getPaddingBottom() - textSize - border);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        // Horizontal grid lines with the y labels.
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < VERTICAL_LABELS; i++) {
            float y = plot.top + i * plot.height() / (VERTICAL_LABELS - 1);
            paint.setColor(graphViewStyle.getGridColor());
            canvas.drawLine(plot.left, y, plot.right, y, paint);
            paint.setColor(graphViewStyle.getVerticalLabelsColor());
            canvas.drawText(verticalLabels[i], plot.left - border / 2, y + textSize / 3, paint);
        }

        // Vertical grid lines with the x labels; labels that would overlap are skipped.
        String[] labels = horizontalLabels;
        if (labels == null) {
            labels = new String[Math.max(2, Math.min(6, (int) (plot.width() / (textSize * 6))))];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = formatLabel(minX + i * (maxX - minX) / (labels.length - 1), true);
            }
        }
        float labelWidth = textSize;
        for (String label : labels) {
            labelWidth = Math.max(labelWidth, paint.measureText(label) + textSize);
        }
        int step = Math.max(1, (int) Math.ceil(labels.length * labelWidth / plot.width()));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.length; i += step) {
            float x = labelX(i, labels.length, plot);
            paint.setColor(graphViewStyle.getGridColor());
            canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            paint.setColor(graphViewStyle.getHorizontalLabelsColor());
            canvas.drawText(labels[i], x, plot.bottom + border / 2 + textSize, paint);
        }

        for (int i = 0; i < series.size(); i++) {
            paint.setColor(series.get(i).style.color);
            drawSeries(canvas, paint, series.get(i), i, series.size(), plot);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        if (showLegend) {
            drawLegend(canvas, plot, textSize);
        }
    }

    /**
     * Finds the lowest and highest x and y of all series; false when there is no point.
     */
    private boolean findRanges() {
        boolean found = false;
        for (GraphViewSeries s : series) {
            for (GraphViewData data : s.values) {
                if (!found) {
                    minX = maxX = data.getX();
                    minY = maxY = data.getY();
                    found = true;
                }
                minX = Math.min(minX, data.getX());
                maxX = Math.max(maxX, data.getX());
                minY = Math.min(minY, data.getY());
                maxY = Math.max(maxY, data.getY());
            }
        }
        if (includesZero()) {
            minY = Math.min(minY, 0);
            maxY = Math.max(maxY, 0);
        }
        // A single value is drawn in the middle of a range of 2.
        if (maxX == minX) {
            minX--;
            maxX++;
        }
        if (maxY == minY) {
            minY--;
            maxY++;
        }
        return found;
    }

    private void drawLegend(Canvas canvas, RectF plot, float textSize) {
        float border = graphViewStyle.getLegendBorder();
        float spacing = graphViewStyle.getLegendSpacing();
        float shapeSize = textSize * 0.8f;
        float width = Math.min(graphViewStyle.getLegendWidth(), plot.width());
        float height = 2 * border + series.size() * shapeSize + (series.size() - 1) * spacing;
        float left = plot.right - width;
        float top;
        if (legendAlign == LegendAlign.TOP) {
            top = plot.top;
        } else if (legendAlign == LegendAlign.MIDDLE) {
            top = plot.centerY() - height / 2;
        } else {
            top = plot.bottom - height;
        }
        paint.setColor(Color.argb(180, 100, 100, 100));
        RectF box = new RectF(left, top, left + width, top + height);
        canvas.drawRoundRect(box, 8, 8, paint);
        canvas.save();
        canvas.clipRect(box);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < series.size(); i++) {
            float y = top + border + i * (shapeSize + spacing);
            paint.setColor(series.get(i).style.color);
            canvas.drawRect(left + border, y, left + border + shapeSize, y + shapeSize, paint);
            paint.setColor(Color.WHITE);
            String description = series.get(i).description == null ? "" : series.get(i).description;
            canvas.drawText(description, left + 2 * border + shapeSize, y + shapeSize, paint);
        }
        canvas.restore();
    }
}
