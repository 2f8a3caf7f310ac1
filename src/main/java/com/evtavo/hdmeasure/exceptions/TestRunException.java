/*
 * Checked exception for failures during a test run that keeps the underlying exception in its own
 * field instead of as the standard cause, so getCause stays null.
 */
package com.evtavo.hdmeasure.exceptions;

/**
 * Thrown if a problem occured during test
 */

public class TestRunException extends Exception {
    private final Exception actualException;

    public TestRunException(String message) {
        this(message, null);
    }

    public TestRunException(String message, Exception exception) {
        super(message);
        actualException = exception;
    }

    public Exception getActualException() {
        return this.actualException;
    }
}
