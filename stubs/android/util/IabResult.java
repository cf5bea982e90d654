// Stand-in for the Google Play in-app billing helper's result: response 0 is success.
package util;

public class IabResult {
    final int response;
    final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() { return response; }
    public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + message + " (response: " + response + ")"; }
}
