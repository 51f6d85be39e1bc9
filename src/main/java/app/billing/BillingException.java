package app.billing;

/**
 * Thrown by an in-app billing operation that failed; carries its BillingResult.
 */
public class BillingException extends Exception {
    public BillingResult result;

    public BillingException(int response, String message) {
        this(response, message, null);
    }

    public BillingException(int response, String message, Exception cause) {
        super(message, cause);
        this.result = new BillingResult(response, message);
    }

    public BillingResult getResult() {
        return result;
    }
}
