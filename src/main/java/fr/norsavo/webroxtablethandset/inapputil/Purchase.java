/*
 * Parses one purchase JSON string into order id, product id and the token that consumeAsync sends,
 * and keeps the signature verdict passed in; missing fields read as empty strings, and malformed
 * JSON throws.
 */
package fr.norsavo.webroxtablethandset.inapputil;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String	mOrderId;
	String	mSku;
	String	mToken;
	boolean	mIsSignatureCheckedOk;

	public Purchase(String pPurchaseData, boolean pIsSignatureCheckedOk) throws JSONException {
		JSONObject vJson = new JSONObject(pPurchaseData);
		mOrderId = vJson.optString("orderId");
		mSku = vJson.optString("productId");
		mToken = vJson.optString("purchaseToken");
		mIsSignatureCheckedOk = pIsSignatureCheckedOk;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public boolean getIsSignatureCheckedOk() {
		return mIsSignatureCheckedOk;
	}
}
