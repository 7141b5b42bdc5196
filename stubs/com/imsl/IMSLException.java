/*
 * Stand-in for the IMSL numerical library's com.imsl.IMSLException, written for this project
 * because no package registry serves that library. It is the checked failure that the
 * stand-in solvers (BoundedLeastSquares) throw when they cannot produce a result.
 */
package com.imsl;

public class IMSLException extends Exception {

    private static final long serialVersionUID = 1L;

    public IMSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
