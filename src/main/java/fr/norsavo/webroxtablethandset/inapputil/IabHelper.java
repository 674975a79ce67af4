/*
 * Binds to the Play billing service and wraps its calls for "inapp" items: startSetup checks
 * support, queryInventoryAsync collects owned purchases and optional SKU details into an
 * Inventory, launchPurchaseFlow opens the buy screen, handleActivityResult turns its answer into a
 * Purchase, and consumeAsync spends a purchase token. The launch, consume and inventory calls use
 * mService, and while it is null they report response 6 (ERROR). Consume, inventory and
 * failed-setup callbacks come from runnables posted to the main looper. Signatures are checked
 * against the constructor's Base64 RSA key, and the verdict travels in the Purchase rather than
 * failing the call.
 */
package fr.norsavo.webroxtablethandset.inapputil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Talks to Google Play's in-app billing service, API version 3, for "inapp" items.
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set only once the buy screen has started; handleActivityResult matches incoming results
	 * against it and mPurchaseListener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context pContext, String pBase64PublicKey) {
		mContext = pContext.getApplicationContext();
		mSignatureBase64 = pBase64PublicKey;
	}

	// Reports after it has returned; response 3 when no service comes.
	public void startSetup(final OnIabSetupFinishedListener pListener) {
		final ServiceConnection vConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName pName, IBinder pService)
			{
				mService = IInAppBillingService.Stub.asInterface(pService);
				// Stays 3 (BILLING_UNAVAILABLE) when the binder gives no service or
				// isBillingSupported throws; otherwise the service's own answer is passed on.
				int vResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						vResponse = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
				}
				pListener.onIabSetupFinished(new IabResult(vResponse, "Billing setup"));
			}

			public void onServiceDisconnected(ComponentName pName)
			{
				mService = null;
			}
		};
		Intent vIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		vIntent.setPackage("com.android.vending");
		// If binding cannot start, onServiceConnected is run later on the main looper with a null
		// binder; asInterface turns that into a null mService, so the listener gets the response-3
		// path above.
		if (!mContext.bindService(vIntent, vConnection, Context.BIND_AUTO_CREATE)) {
			mHandler.post(new Runnable() {
				public void run()
				{
					vConnection.onServiceConnected(null, null);
				}
			});
		}
	}

	public void launchPurchaseFlow(Activity pActivity, String pSku, int pRequestCode,
			OnIabPurchaseFinishedListener pListener) {
		try {
			Bundle vBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), pSku, ITEM_TYPE_INAPP, "");
			int vResponse = vBundle.getInt("RESPONSE_CODE");
			if (vResponse != BILLING_RESPONSE_RESULT_OK) {
				pListener.onIabPurchaseFinished(new IabResult(vResponse, "Unable to buy " + pSku), null);
				return;
			}
			PendingIntent vPendingIntent = vBundle.getParcelable("BUY_INTENT");
			pActivity.startIntentSenderForResult(vPendingIntent.getIntentSender(), pRequestCode, new Intent(), 0, 0, 0);
			// Stored only after startIntentSenderForResult returns without throwing, so a failed
			// launch leaves no pending listener for handleActivityResult to match.
			mRequestCode = pRequestCode;
			mPurchaseListener = pListener;
		} catch (Exception e) {
			pListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
		}
	}

	// False when the result is not the purchase under way.
	public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		if (pRequestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener vListener = mPurchaseListener;
		// Cleared before reporting, so a second result with the same code returns false instead of
		// calling the listener twice.
		mPurchaseListener = null;
		int vResponse = BILLING_RESPONSE_RESULT_ERROR;
		Purchase vPurchase = null;
		if (pData != null) {
			// A missing RESPONSE_CODE extra counts as 0 (OK), while null data keeps 6; for
			// example, data holding only purchase JSON reports success.
			vResponse = pData.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String vPurchaseData = pData.getStringExtra("INAPP_PURCHASE_DATA");
			if (vPurchaseData != null) {
				try {
					// Malformed JSON leaves vPurchase null but keeps the response code, so the
					// listener can get a success code with no purchase.
					vPurchase = new Purchase(vPurchaseData, verify(vPurchaseData, pData.getStringExtra("INAPP_DATA_SIGNATURE")));
				} catch (JSONException e) {
				}
			}
		}
		vListener.onIabPurchaseFinished(new IabResult(vResponse, "Purchase result " + pResultCode), vPurchase);
		return true;
	}

	public void consumeAsync(final Purchase pPurchase, final OnConsumeFinishedListener pListener) {
		// Runs when the main looper next reaches this runnable; any exception, including a null
		// mService, leaves response 6.
		mHandler.post(new Runnable() {
			public void run()
			{
				int vResponse = BILLING_RESPONSE_RESULT_ERROR;
				try {
					vResponse = mService.consumePurchase(API_VERSION, mContext.getPackageName(), pPurchase.mToken);
				} catch (Exception e) {
				}
				pListener.onConsumeFinished(pPurchase, new IabResult(vResponse, "Consume " + pPurchase.getSku()));
			}
		});
	}

	public void queryInventoryAsync(final boolean pQuerySkuDetails, final List<String> pSkus,
			final QueryInventoryFinishedListener pListener) {
		mHandler.post(new Runnable() {
			public void run()
			{
				Inventory vInventory = new Inventory();
				IabResult vResult;
				try {
					// The continuation token is null and none is read back, so only the purchases
					// in this one bundle are listed.
					Bundle vOwned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					vResult = new IabResult(vOwned.getInt("RESPONSE_CODE"), "Query purchases");
					if (vResult.isSuccess()) {
						ArrayList<String> vDataList = vOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> vSignatureList = vOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Data and signature lists are paired by index; purchases are keyed by
						// SKU, so a second purchase of the same SKU replaces the first.
						for (int i = 0; i < vDataList.size(); i++) {
							Purchase vPurchase = new Purchase(vDataList.get(i), verify(vDataList.get(i), vSignatureList.get(i)));
							vInventory.mPurchaseMap.put(vPurchase.getSku(), vPurchase);
						}
					}
					// Details are requested only after a successful purchase query; a null pSkus
					// throws in the copy and ends as response 6.
					if (vResult.isSuccess() && pQuerySkuDetails) {
						Bundle vQuery = new Bundle();
						vQuery.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(pSkus));
						Bundle vDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, vQuery);
						vResult = new IabResult(vDetails.getInt("RESPONSE_CODE"), "Query sku details");
						if (vResult.isSuccess()) {
							for (String vJson : vDetails.getStringArrayList("DETAILS_LIST")) {
								SkuDetails vSkuDetails = new SkuDetails(vJson);
								vInventory.mSkuMap.put(vSkuDetails.mSku, vSkuDetails);
							}
						}
					}
				} catch (Exception e) {
					vResult = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Query inventory: " + e);
				}
				pListener.onQueryInventoryFinished(vResult, vResult.isSuccess() ? vInventory : null);
			}
		});
	}

	// SHA1withRSA signature of pData against the app's public key; false when empty or bad.
	boolean verify(String pData, String pSignature) {
		if (TextUtils.isEmpty(pSignature)) {
			return false;
		}
		try {
			Signature vSignature = Signature.getInstance("SHA1withRSA");
			// The public key is decoded and parsed on every call; a malformed key throws and, like
			// a bad signature encoding, returns false through the catch.
			vSignature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			vSignature.update(pData.getBytes());
			return vSignature.verify(Base64.decode(pSignature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
