package com.lanretro.eme.jstylet;

/**
 * Marks instances of an error while performing method swapping. Check the
 * message and perhaps the wrapped exception for details on the actual error.
 * 
 */
public class JStyletException extends Exception {
    /**
     * A fixed value keeps the serialized form compatible as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Build a JStyletException with a given message.
     * 
     * @param message a message to display, possibly not null
     */
    public JStyletException(final String message) {
        super(message);
    }

    /**
     * Build a JStyletException with a given message, chained to a Java
     * exception.
     * 
     * @param message a message to display, possibly not null
     * @param e an optional exception to chain, possibly null
     */
    public JStyletException(final String message, final Throwable e) {
        // A null cause is allowed; getCause() then returns null.
        super(message, e);
    }
}
