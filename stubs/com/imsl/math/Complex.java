/*
 * Stand-in for the IMSL numerical library's com.imsl.math.Complex, written for this project
 * because no package registry serves that library. An immutable complex number holding the
 * members that the project's callers use (construction from parts, real(), imag()).
 */
package com.imsl.math;

public class Complex {

    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double real() {
        return re;
    }

    public double imag() {
        return im;
    }
}
