// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves (only 4.x is,
// with another API). Text size and colours of the labels, and the legend's measures, in pixels.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
    private float textSize = 14f;
    private int horizontalLabelsColor = Color.GRAY;
    private int verticalLabelsColor = Color.GRAY;
    /**
     * Unlike GraphView 3.x, whose style has setGridColor, this stub has no setter, so the grid
     * always stays light grey.
     */
    private final int gridColor = Color.LTGRAY;
    private int legendBorder = 10;
    private int legendSpacing = 10;
    private int legendWidth = 120;

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setHorizontalLabelsColor(int horizontalLabelsColor) {
        this.horizontalLabelsColor = horizontalLabelsColor;
    }

    public void setVerticalLabelsColor(int verticalLabelsColor) {
        this.verticalLabelsColor = verticalLabelsColor;
    }

    public void setLegendBorder(int legendBorder) {
        this.legendBorder = legendBorder;
    }

    public void setLegendSpacing(int legendSpacing) {
        this.legendSpacing = legendSpacing;
    }

    public void setLegendWidth(int legendWidth) {
        this.legendWidth = legendWidth;
    }

    float getTextSize() {
        return textSize;
    }

    int getHorizontalLabelsColor() {
        return horizontalLabelsColor;
    }

    int getVerticalLabelsColor() {
        return verticalLabelsColor;
    }

    int getGridColor() {
        return gridColor;
    }

    int getLegendBorder() {
        return legendBorder;
    }

    int getLegendSpacing() {
        return legendSpacing;
    }

    int getLegendWidth() {
        return legendWidth;
    }
}
