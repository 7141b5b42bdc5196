/*
 * Stand-in for the IMSL chart library's com.imsl.chart.ChartTitle, written for this project
 * because no package registry serves that library (a renderer, so a plain stand-in). The chart's
 * title text, drawn centred in its viewport (fractions of the component: left, right, top,
 * bottom) with the given font size and style.
 */
package com.imsl.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class ChartTitle {

    private String title = "";
    private int fontSize = 14;
    private int fontStyle = Font.PLAIN;
    private double[] viewport = { 0.3, 0.7, 0.08, 0.16 };

    ChartTitle() {
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** One of Font.PLAIN, Font.BOLD, Font.ITALIC or their sum. */
    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    /** @return a copy of the viewport: left, right, top, bottom */
    public double[] getViewport() {
        return viewport.clone();
    }

    public void setViewport(double[] viewport) {
        if (viewport == null || viewport.length != 4)
            throw new IllegalArgumentException("a viewport holds four values");
        this.viewport = viewport.clone();
    }

    void paint(Graphics2D g, int width, int height) {
        if (title.isEmpty())
            return;
        final Graphics2D t = (Graphics2D) g.create();
        try {
            t.setFont(t.getFont().deriveFont(fontStyle, (float) fontSize));
            t.setColor(Color.BLACK);
            final FontMetrics fm = t.getFontMetrics();
            final double cx = width * (viewport[0] + viewport[1]) / 2;
            final double cy = height * (viewport[2] + viewport[3]) / 2;
            final int x = (int) Math.round(Math.max(0, cx - fm.stringWidth(title) / 2.0));
            final int y = (int) Math.round(Math.max(fm.getAscent(), cy + (fm.getAscent() - fm.getDescent()) / 2.0));
            t.drawString(title, x, y);
        } finally {
            t.dispose();
        }
    }
}
