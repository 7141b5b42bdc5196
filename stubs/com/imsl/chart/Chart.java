/*
 * Stand-in for the IMSL chart library's com.imsl.chart.Chart, written for this project because no
 * package registry serves that library (a renderer, so a plain stand-in). The root of a chart: its
 * title, its legend, its axes with their data, and the drawing attributes. Viewports are
 * fractions of the component, x from the left and y from the top; the plot area of the axes is
 * the middle three fifths of the chart viewport in each direction.
 */
package com.imsl.chart;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chart {

    private final Map<String, Object> attributes = new HashMap<>();
    private final ChartTitle title = new ChartTitle();
    private final Legend legend = new Legend();
    private final List<AxisXY> axes = new ArrayList<>();
    private final double[] viewport = { 0.0, 1.0, 0.0, 1.0 };

    public Chart() {
    }

    /** Sets a drawing attribute; "RenderingHints" (a java.awt.RenderingHints) is applied when painting. */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public ChartTitle getChartTitle() {
        return title;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The chart's area as fractions of the component: left, right, top, bottom. */
    public void setViewport(double xmin, double xmax, double ymin, double ymax) {
        viewport[0] = xmin;
        viewport[1] = xmax;
        viewport[2] = ymin;
        viewport[3] = ymax;
    }

    void add(AxisXY axis) {
        axes.add(axis);
    }

    void paint(Graphics2D g, int width, int height) {
        final Object hints = attributes.get("RenderingHints");
        if (hints instanceof Map)
            g.addRenderingHints((Map<?, ?>) hints);

        // plot area: the middle three fifths of the chart viewport
        final double vw = viewport[1] - viewport[0];
        final double vh = viewport[3] - viewport[2];
        final int left = (int) Math.round(width * (viewport[0] + 0.2 * vw));
        final int right = (int) Math.round(width * (viewport[0] + 0.8 * vw));
        final int top = (int) Math.round(height * (viewport[2] + 0.2 * vh));
        final int bottom = (int) Math.round(height * (viewport[2] + 0.8 * vh));

        final List<Data> all = new ArrayList<>();
        if (right > left && bottom > top) {
            for (AxisXY axis : axes) {
                axis.paint(g, left, top, right - left, bottom - top);
                all.addAll(axis.getData());
            }
        }
        title.paint(g, width, height);
        legend.paint(g, width, height, all);
    }
}
