package com.google.billing.util;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r,null);
    }
    public IabException(IabResult r, Exception cause) {
        // The message is read from the result, so r must not be null; the result is kept for
        // getResult().
        super(r.getMessage(), cause);
        mResult = r;
    }

    /** Returns the IAB result (error) that this exception signals.
     * @return The IAB result.
     */
    public IabResult getResult() { return mResult; }

    /**
     * Wraps a raw response code and message in a new IabResult.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
} //IabException
