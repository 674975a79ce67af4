// Stand-in for Google Play's billing service: answers unpaid until a test's own setPaid(true),
// and signs nothing, so the app's signature check refuses its purchases.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	Context mContext;
	Map<String, String> mCatalogue; // sku to price text
	// owned: sku to purchase data, token to sku
	Map<String, String> mOwnedData = new LinkedHashMap<String, String>();
	Map<String, String> mOwnedTokens = new LinkedHashMap<String, String>();
	String mBuyingSku;
	boolean mIsPaid = false;
	int mOrderCount = 0;

	public BillingServiceStandIn(Context pContext, Map<String, String> pCatalogue) {
		mContext = pContext;
		mCatalogue = pCatalogue;
	}

	public void setPaid(boolean pIsPaid) {
		mIsPaid = pIsPaid;
	}

	public int isBillingSupported(int pApiVersion, String pPackageName, String pType) {
		return "inapp".equals(pType) ? 0 : 3;
	}

	public Bundle getSkuDetails(int pApiVersion, String pPackageName, String pType, Bundle pSkusBundle) {
		ArrayList<String> vDetails = new ArrayList<String>();
		for (String vSku : pSkusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(vSku)) {
				vDetails.add(json("productId", vSku, "type", pType, "price", mCatalogue.get(vSku)));
			}
		}
		Bundle vBundle = response(0);
		vBundle.putStringArrayList("DETAILS_LIST", vDetails);
		return vBundle;
	}

	/**
	 * Ignores the continuation token and puts every owned item in one bundle with no token back,
	 * whereas Google Play can split a long list across calls.
	 */
	public Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken) {
		Bundle vBundle = response(0);
		vBundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedData.keySet()));
		vBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData.values()));
		vBundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(mOwnedData.size(), "")));
		return vBundle;
	}

	public Bundle getBuyIntent(int pApiVersion, String pPackageName, String pSku, String pType, String pDeveloperPayload) {
		if (!mCatalogue.containsKey(pSku)) {
			return response(4);
		}
		mBuyingSku = pSku;
		Bundle vBundle = response(0);
		// The buy intent wraps an empty Intent, so launching it opens no purchase screen, unlike
		// Google Play; the answer comes only from getPurchaseResult.
		vBundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return vBundle;
	}

	// The purchase screen's answer for the sku of the last getBuyIntent.
	public Intent getPurchaseResult() {
		Intent vData = new Intent();
		if (!mIsPaid) {
			vData.putExtra("RESPONSE_CODE", 1);
			return vData;
		}
		int vResponse = 7;
		if (!mOwnedData.containsKey(mBuyingSku)) {
			vResponse = 0;
			mOrderCount++;
			String vToken = "token." + mBuyingSku + "." + mOrderCount;
			mOwnedData.put(mBuyingSku, json("orderId", "GPA.STANDIN." + mOrderCount, "productId", mBuyingSku,
					"purchaseToken", vToken));
			mOwnedTokens.put(vToken, mBuyingSku);
		}
		vData.putExtra("RESPONSE_CODE", vResponse);
		vData.putExtra("INAPP_PURCHASE_DATA", mOwnedData.get(mBuyingSku));
		vData.putExtra("INAPP_DATA_SIGNATURE", "");
		return vData;
	}

	public int consumePurchase(int pApiVersion, String pPackageName, String pPurchaseToken) {
		String vSku = mOwnedTokens.remove(pPurchaseToken);
		if (vSku == null) {
			return 8;
		}
		mOwnedData.remove(vSku);
		return 0;
	}

	private static Bundle response(int pResponse) {
		Bundle vBundle = new Bundle();
		vBundle.putInt("RESPONSE_CODE", pResponse);
		return vBundle;
	}

	private static String json(String... pKeysAndValues) {
		Map<String, String> vMap = new LinkedHashMap<String, String>();
		for (int i = 0; i < pKeysAndValues.length; i += 2) {
			vMap.put(pKeysAndValues[i], pKeysAndValues[i + 1]);
		}
		return new JSONObject(vMap).toString();
	}
}
