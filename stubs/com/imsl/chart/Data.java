/*
 * Stand-in for the IMSL chart library's com.imsl.chart.Data, written for this project because no
 * package registry serves that library (a renderer, so a plain stand-in). One data set on an
 * AxisXY: a function plotted between two x values, or points given by x and y arrays. The data
 * type says how it is drawn: 1 (the default) a line through the points, 2 markers at the points,
 * 3 both. Marker type 15 is a filled circle, any other an open square; a marker size of 1 is
 * 8 pixels across.
 */
package com.imsl.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

public class Data {

    private static final int LINE = 1;
    private static final int MARKER = 2;
    private static final int FILLED_CIRCLE = 15;
    private static final double MARKER_PIXELS = 8.0;
    private static final int FUNCTION_SAMPLES = 400;

    private final double[] x;
    private final double[] y;
    private final ChartFunction function;
    private final double start;
    private final double stop;

    private String title;
    private int dataType = LINE;
    private double lineWidth = 1.0;
    private Color lineColor = Color.BLACK;
    private double[] dashPattern;
    private Color markerColor = Color.BLACK;
    private int markerType;
    private double markerSize = 1.0;
    private double markerThickness = 1.0;

    /** The function f plotted from a to b. */
    public Data(AxisXY axis, ChartFunction f, double a, double b) {
        if (f == null)
            throw new IllegalArgumentException("no function");
        this.function = f;
        this.start = Math.min(a, b);
        this.stop = Math.max(a, b);
        this.x = null;
        this.y = null;
        axis.add(this);
    }

    /** The points (x[i], y[i]). */
    public Data(AxisXY axis, double[] x, double[] y) {
        if (x == null || y == null || x.length != y.length)
            throw new IllegalArgumentException("x and y must have the same length");
        this.x = x.clone();
        this.y = y.clone();
        this.function = null;
        this.start = 0.0;
        this.stop = 0.0;
        axis.add(this);
    }

    /** The text shown for this data in the legend; without one it is not listed. */
    public void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    /** Dash and gap lengths, in multiples of the line width. */
    public void setLineDashPattern(double[] pattern) {
        this.dashPattern = pattern == null ? null : pattern.clone();
    }

    public void setMarkerColor(Color markerColor) {
        this.markerColor = markerColor;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    public void setMarkerSize(double markerSize) {
        this.markerSize = markerSize;
    }

    public void setMarkerThickness(double markerThickness) {
        this.markerThickness = markerThickness;
    }

    /** The points to draw: the given ones, or samples of the function. */
    private double[][] points() {
        if (function == null)
            return new double[][] { x, y };
        final int n = stop > start ? FUNCTION_SAMPLES : 1;
        final double[] px = new double[n];
        final double[] py = new double[n];
        for (int i = 0; i < n; i++) {
            px[i] = n == 1 ? start : start + (stop - start) * i / (n - 1);
            py[i] = function.f(px[i]);
        }
        return new double[][] { px, py };
    }

    /** Smallest and largest finite x (horizontal) or y value, or null when there is none. */
    double[] extent(boolean horizontal) {
        final double[] v = points()[horizontal ? 0 : 1];
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double d : v) {
            if (Double.isFinite(d)) {
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
        }
        return min <= max ? new double[] { min, max } : null;
    }

    void paint(Graphics2D g, int left, int top, int width, int height, double[] xw, double[] yw) {
        final double[][] p = points();
        final int n = p[0].length;
        final double[] sx = new double[n];
        final double[] sy = new double[n];
        for (int i = 0; i < n; i++) {
            sx[i] = left + (p[0][i] - xw[0]) / (xw[1] - xw[0]) * width;
            sy[i] = top + height - (p[1][i] - yw[0]) / (yw[1] - yw[0]) * height;
        }

        final Graphics2D t = (Graphics2D) g.create();
        try {
            if ((dataType & LINE) != 0) {
                final Path2D.Double path = new Path2D.Double();
                boolean pen = false;
                for (int i = 0; i < n; i++) {
                    if (!Double.isFinite(sx[i]) || !Double.isFinite(sy[i])) {
                        pen = false;
                    } else if (pen) {
                        path.lineTo(sx[i], sy[i]);
                    } else {
                        path.moveTo(sx[i], sy[i]);
                        pen = true;
                    }
                }
                t.setColor(lineColor);
                t.setStroke(lineStroke());
                t.draw(path);
            }
            if ((dataType & MARKER) != 0) {
                for (int i = 0; i < n; i++) {
                    if (Double.isFinite(sx[i]) && Double.isFinite(sy[i]))
                        paintMarker(t, sx[i], sy[i]);
                }
            }
        } finally {
            t.dispose();
        }
    }

    /** Draws this data's look at (x, y) in a legend row, sample pixels wide. */
    void paintSample(Graphics2D g, int x, int y, int sample) {
        final Graphics2D t = (Graphics2D) g.create();
        try {
            if ((dataType & LINE) != 0) {
                t.setColor(lineColor);
                t.setStroke(lineStroke());
                t.drawLine(x, y, x + sample, y);
            }
            if ((dataType & MARKER) != 0)
                paintMarker(t, x + sample / 2.0, y);
        } finally {
            t.dispose();
        }
    }

    private Stroke lineStroke() {
        final float w = (float) lineWidth;
        if (dashPattern == null || dashPattern.length == 0)
            return new BasicStroke(w);
        final float[] dash = new float[dashPattern.length];
        for (int i = 0; i < dash.length; i++)
            dash[i] = (float) Math.max(0.1, dashPattern[i] * lineWidth);
        return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
    }

    private void paintMarker(Graphics2D g, double cx, double cy) {
        final double d = MARKER_PIXELS * markerSize;
        g.setColor(markerColor);
        if (markerType == FILLED_CIRCLE) {
            g.fill(new Ellipse2D.Double(cx - d / 2, cy - d / 2, d, d));
        } else {
            g.setStroke(new BasicStroke((float) markerThickness));
            g.draw(new Rectangle2D.Double(cx - d / 2, cy - d / 2, d, d));
        }
    }
}
