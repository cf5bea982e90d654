// Stand-in for the Google Play in-app billing helper's inventory: details and owned purchases of the queried items.
package util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return details.get(sku); }
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
