// Stand-in for the market app's billing SDK, which can't be had here: the result of one call.
package ir.melderel.billingclient.util;

import ir.melderel.billingclient.IabHelper;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message != null ? message : IabHelper.getResponseDesc(response);
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
