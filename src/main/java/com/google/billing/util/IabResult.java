package com.google.billing.util;

/**
 * The outcome of a billing operation: a response code (0 is success, negative codes are the
 * helper's own errors) and a message that names the code.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message == null || message.trim().isEmpty()
                ? "response " + response : message + " (response: " + response + ")";
    }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
