/*
 * Parses one SKU details JSON into product id and price text; missing fields read as empty
 * strings, and bad JSON throws.
 */
package fr.norsavo.webroxtablethandset.inapputil;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String	mSku;
	String	mPrice;

	public SkuDetails(String pJson) throws JSONException {
		JSONObject vJson = new JSONObject(pJson);
		mSku = vJson.optString("productId");
		mPrice = vJson.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
