package app.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and a
 * message (String). You can inquire whether a result is a success
 * by calling {@link #isSuccess()}.
 */
public class BillingResult {
    public int response;
    public String message;
    public BillingResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the code's description alone. Otherwise the
        // description is appended, e.g. "x" becomes "x (response: <desc>)".
        if (null == message || message.trim().length() == 0) this.message = IabHelper.getResponseDesc(response);
        else this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }
    public String toString() {
        return "IabResult: " + message;
    }


    /** Whether this result is a success or not. */
    public boolean isSuccess() {
        return response == 0;
    }

}
