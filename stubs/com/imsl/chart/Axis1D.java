/*
 * Stand-in for the IMSL chart library's com.imsl.chart.Axis1D, written for this project because
 * no package registry serves that library (a renderer, so a plain stand-in). One axis of an
 * AxisXY: its window, tick marks (set, or evenly spaced), tick labels in a given format, and a
 * title (followed by the unit title when that is not empty), drawn beside the plot area.
 */
package com.imsl.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.text.Format;
import java.text.NumberFormat;
import java.util.List;

public class Axis1D {

    /** The title of an axis. */
    public static class Title {
        private String text = "";
        private double offset = 1.0;

        Title() {
        }

        /** Extra distance between the tick labels and the title, in units of two pixels. */
        public void setOffset(double offset) {
            this.offset = offset;
        }
    }

    /** The unit of an axis, written after its title. */
    public static class Unit {
        private String text = "";

        Unit() {
        }

        public void setTitle(String title) {
            this.text = title == null ? "" : title;
        }
    }

    /** The tick labels of an axis. */
    public static class Label {
        private Format format = NumberFormat.getInstance();

        Label() {
        }

        public void setTextFormat(Format format) {
            if (format != null)
                this.format = format;
        }
    }

    private final boolean horizontal;
    private final Title title = new Title();
    private final Unit unit = new Unit();
    private final Label label = new Label();
    private double windowMin = Double.NaN;
    private double windowMax = Double.NaN;
    private double[] ticks;

    Axis1D(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setWindow(double min, double max) {
        windowMin = min;
        windowMax = max;
    }

    public void setTitle(String text) {
        title.text = text == null ? "" : text;
    }

    public Title getTitle() {
        return title;
    }

    public Unit getAxisUnit() {
        return unit;
    }

    public Label getAxisLabel() {
        return label;
    }

    /** Tick marks (and labels) at these values instead of evenly spaced ones. */
    public void setTicks(double[] ticks) {
        this.ticks = ticks == null ? null : ticks.clone();
    }

    /** The window drawn: the one set, or with autoscaling or none set, the extent of the data. */
    double[] window(boolean autoscale, List<Data> data) {
        double min = windowMin;
        double max = windowMax;
        if (autoscale || !(max > min)) {
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            for (Data d : data) {
                final double[] e = d.extent(horizontal);
                if (e != null) {
                    min = Math.min(min, e[0]);
                    max = Math.max(max, e[1]);
                }
            }
            if (!(min <= max)) {
                min = 0.0;
                max = 1.0;
            } else if (min == max) {
                min -= 0.5;
                max += 0.5;
            }
        }
        return new double[] { min, max };
    }

    void paint(Graphics2D g, int left, int top, int width, int height, double[] window, int intervals) {
        final Graphics2D t = (Graphics2D) g.create();
        try {
            t.setColor(Color.BLACK);
            t.setStroke(new BasicStroke(1f));
            final FontMetrics fm = t.getFontMetrics();
            final int bottom = top + height;
            final int tickLength = 5;

            double[] at = ticks;
            if (at == null) {
                at = new double[intervals + 1];
                for (int i = 0; i <= intervals; i++)
                    at[i] = window[0] + (window[1] - window[0]) * i / intervals;
            }

            int labelExtent = 0;
            if (horizontal) {
                t.drawLine(left, bottom, left + width, bottom);
                t.drawLine(left, top, left + width, top);
            } else {
                t.drawLine(left, top, left, bottom);
                t.drawLine(left + width, top, left + width, bottom);
            }
            for (double v : at) {
                if (v < window[0] || v > window[1])
                    continue;
                final String s = label.format.format(v);
                final double f = (v - window[0]) / (window[1] - window[0]);
                if (horizontal) {
                    final int x = left + (int) Math.round(f * width);
                    t.drawLine(x, bottom, x, bottom + tickLength);
                    t.drawString(s, x - fm.stringWidth(s) / 2, bottom + tickLength + fm.getAscent());
                    labelExtent = fm.getHeight();
                } else {
                    final int y = bottom - (int) Math.round(f * height);
                    t.drawLine(left - tickLength, y, left, y);
                    t.drawString(s, left - tickLength - 2 - fm.stringWidth(s), y + (fm.getAscent() - fm.getDescent()) / 2);
                    labelExtent = Math.max(labelExtent, fm.stringWidth(s) + 2);
                }
            }

            final String text = unit.text.isEmpty() ? title.text : title.text + " (" + unit.text + ")";
            if (!text.isEmpty()) {
                final int gap = tickLength + labelExtent + 4 + (int) Math.round(2 * title.offset);
                if (horizontal) {
                    t.drawString(text, left + (width - fm.stringWidth(text)) / 2, bottom + gap + fm.getAscent());
                } else {
                    final int x = left - gap - fm.getDescent();
                    final int y = top + (height + fm.stringWidth(text)) / 2;
                    final AffineTransform old = t.getTransform();
                    t.rotate(-Math.PI / 2, x, y);
                    t.drawString(text, x, y);
                    t.setTransform(old);
                }
            }
        } finally {
            t.dispose();
        }
    }
}
