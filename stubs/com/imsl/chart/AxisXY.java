/*
 * Stand-in for the IMSL chart library's com.imsl.chart.AxisXY, written for this project because
 * no package registry serves that library (a renderer, so a plain stand-in). A pair of x and y
 * axes in a Chart, with the Data drawn on them. With autoscaling on (the default) each axis spans
 * its data; with autoscaling off (setAutoscaleOutput(0)) the windows set on the axes are used.
 */
package com.imsl.chart;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class AxisXY {

    private final Axis1D axisX = new Axis1D(true);
    private final Axis1D axisY = new Axis1D(false);
    private final List<Data> data = new ArrayList<>();
    private int autoscaleOutput = 1;
    private int density = 1;

    public AxisXY(Chart chart) {
        chart.add(this);
    }

    /** Non-zero: the axes span the data; zero: the axes keep the windows set on them. */
    public void setAutoscaleOutput(int autoscaleOutput) {
        this.autoscaleOutput = autoscaleOutput;
    }

    /** How many tick marks an axis without set ticks gets: 4 intervals per unit of density. */
    public void setDensity(int density) {
        this.density = Math.max(1, density);
    }

    public Axis1D getAxisX() {
        return axisX;
    }

    public Axis1D getAxisY() {
        return axisY;
    }

    void add(Data d) {
        data.add(d);
    }

    List<Data> getData() {
        return data;
    }

    void paint(Graphics2D g, int left, int top, int width, int height) {
        final boolean auto = autoscaleOutput != 0;
        double[] xw = axisX.window(auto, data);
        double[] yw = axisY.window(auto, data);

        final Graphics2D clip = (Graphics2D) g.create();
        try {
            clip.clipRect(left, top, width + 1, height + 1);
            for (Data d : data)
                d.paint(clip, left, top, width, height, xw, yw);
        } finally {
            clip.dispose();
        }
        axisX.paint(g, left, top, width, height, xw, 4 * density);
        axisY.paint(g, left, top, width, height, yw, 4 * density);
    }
}
