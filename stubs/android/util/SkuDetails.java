// Stand-in for the Google Play in-app billing helper's item details.
package util;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) { this.sku = sku; }

    public String toString() { return "SkuDetails(" + sku + ")"; }
}
