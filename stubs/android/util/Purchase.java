// Stand-in for the Google Play in-app billing helper's purchase record.
package util;

public class Purchase {
    final String orderId, sku, developerPayload;

    /**
     * Takes the fields directly; the real class parses purchase JSON and a signature.
     */
    Purchase(String orderId, String sku, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() { return orderId; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String toString() { return "Purchase(" + orderId + ", " + sku + ")"; }
}
