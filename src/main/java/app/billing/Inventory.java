/*
 * Holds SKU details and purchases, each keyed by a string.
 */
package app.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    public Map<String, Purchase> purchaseMap = new HashMap<>();
}
