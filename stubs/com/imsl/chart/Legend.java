/*
 * Stand-in for the IMSL chart library's com.imsl.chart.Legend, written for this project because
 * no package registry serves that library (a renderer, so a plain stand-in). When painting is on,
 * lists every Data that has a title, with a sample of its line or marker, from the top left of
 * the legend viewport (fractions of the component: left, right, top, bottom) downwards.
 */
package com.imsl.chart;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.List;

public class Legend {

    private boolean paint;
    private final double[] viewport = { 0.8, 1.0, 0.2, 0.8 };

    Legend() {
    }

    /** Whether the legend is drawn; off until set. */
    public void setPaint(boolean paint) {
        this.paint = paint;
    }

    public void setViewport(double xmin, double xmax, double ymin, double ymax) {
        viewport[0] = xmin;
        viewport[1] = xmax;
        viewport[2] = ymin;
        viewport[3] = ymax;
    }

    void paint(Graphics2D g, int width, int height, List<Data> data) {
        if (!paint)
            return;
        final Graphics2D t = (Graphics2D) g.create();
        try {
            final FontMetrics fm = t.getFontMetrics();
            final int row = fm.getHeight() + 4;
            final int sample = 24;
            final int x = (int) Math.round(width * viewport[0]) + 4;
            final int bottom = (int) Math.round(height * viewport[3]);
            int y = Math.max(0, (int) Math.round(height * viewport[2])) + 4;
            for (Data d : data) {
                if (d.getTitle() == null)
                    continue;
                if (y + row > bottom)
                    break;
                final int mid = y + row / 2;
                d.paintSample(t, x, mid, sample);
                t.setColor(Color.BLACK);
                t.drawString(d.getTitle(), x + sample + 6, mid + (fm.getAscent() - fm.getDescent()) / 2);
                y += row;
            }
        } finally {
            t.dispose();
        }
    }
}
