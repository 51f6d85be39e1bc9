/*
 * Parses one SKU detail JSON string into fields; querySkuDetails builds one for each DETAILS_LIST
 * entry and keys it by sku.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one in-app product, read from the JSON the billing service returns.
 */
public class SkuDetails {
    public String sku;
    public String price;
    public long priceMicros;
    public String currencyCode;
    public String title;
    public String description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Missing keys give "" or 0 rather than an error; price is the display string, priceMicros
        // the amount in millionths of the currency unit.
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        priceMicros = o.optLong("price_amount_micros");
        currencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
    }
}
