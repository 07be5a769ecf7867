/*
 * Pairs a response code with a message. Only code 0 counts as success, so every other code,
 * whether from the service or from IabHelper, is a failure.
 */
package com.sylarix.gplay.billing;

/**
 * Outcome of an in-app billing operation: a response code (see IabHelper) and a message.
 */
public class IabResult
{
    private int    mResponse;
    private String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        // The code is appended to the message, e.g. "Setup successful. (response: 0)".
        mMessage  = message + " (response: " + response + ")";
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage;
    }
}
