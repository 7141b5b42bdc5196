/*
 * Stand-in for the IMSL chart library's com.imsl.chart.ChartFunction, written for this project
 * because no package registry serves that library. A function of one variable that a Data line
 * plots.
 */
package com.imsl.chart;

public interface ChartFunction {

    double f(double x);
}
