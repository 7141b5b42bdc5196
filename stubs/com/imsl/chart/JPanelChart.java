/*
 * Stand-in for the IMSL chart library's com.imsl.chart.JPanelChart, written for this project
 * because no package registry serves that library (a renderer, so a plain stand-in): a JPanel
 * that holds one Chart and paints it with Graphics2D.
 */
package com.imsl.chart;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class JPanelChart extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Chart chart = new Chart();

    public JPanelChart() {
    }

    public Chart getChart() {
        return chart;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setFont(getFont());
            chart.paint(g2, getWidth(), getHeight());
        } finally {
            g2.dispose();
        }
    }
}
