package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import fr.norsavo.poppykart.R;
import fr.norsavo.webroxtablethandset.inapputil.IabHelper;
import fr.norsavo.webroxtablethandset.inapputil.IabResult;
import fr.norsavo.webroxtablethandset.inapputil.Inventory;
import fr.norsavo.webroxtablethandset.inapputil.Purchase;
import fr.norsavo.webroxtablethandset.inapputil.SkuDetails;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class InApp {
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	// Debug tag, for logging
	static final String	TAG					= "#MY-INAPP";
	private static final boolean	DEBUG				= false;
	public boolean					mIsPremium			= false;
	// Google's Licensing policy
	private static final String		PREF_LICENSE		= "License";
	private static final byte[]		SALT				= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0									};
	/**
	 * Preferences wrapper that encrypts values with a key derived from SALT, the package name and
	 * mDeviceId, so a value stored under another device id does not match.
	 */
	PreferenceObfuscator mPreferences;
	String							mDeviceId;
	private boolean					mIsInitInapp		= false;
	/**
	 * Pending purchase launch, run after setup succeeds; Buy and LoadAllProducts clear it before
	 * queuing new work.
	 */
	protected Runnable				mRunnable			= null;

	// The helper object
	IabHelper mHelper;
	int	mTank;
	public Context	mContext;

	public InApp(Context pContext) {
		mContext = pContext;
		mDeviceId =
				Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (mDeviceId == null) {
			mDeviceId = "ade0d1cc-b101-4586-a855-9b95bf0f97b1";
		}
		AESObfuscator aes = new AESObfuscator(SALT, mContext.getPackageName(), mDeviceId);

		if (aes != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			if (sp != null) {
				mPreferences = new PreferenceObfuscator(sp, aes);

				if (mPreferences != null) {
					mIsPremium = (mDeviceId.equals(
							mPreferences.getString(PREF_LICENSE, "0")));
				}
			}
		}

	}

	/**
	 * Each state carries a fixed code (0, 1, 2) that getValue exposes to callers needing a plain
	 * int.
	 */
	public enum IAPState {
		IAP_BUY_OK(0), IAP_ERROR(1), IAP_ERROR_CERTIFICATE(2), ;
		private final int	value;

		IAPState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	// Délégué quand le produit a été acheté
	public interface OnBuyPoppyKartListener {
		void onBuyPoppyKart(
				IAPState pIAPState,
				String pSKU,
				boolean pIsConsumable,
				String pOrderId,
				boolean pIsSignatureCheckedOk
				);
	}
	private boolean							_IsConsumable;
	private String							_SKU;
	
	private void SetSKU(String pSKU) {
		_SKU = pSKU;
	}
	
	private void SetIsConsumable(boolean pIsConsumable) {
		_IsConsumable  = pIsConsumable;
	}
	
	private OnBuyPoppyKartListener	_OnBuyPoppyKartListener;
	
	private void SetOnBuyPoppyKartListener(OnBuyPoppyKartListener pOnBuyPoppyKartListener) {
		_OnBuyPoppyKartListener  = pOnBuyPoppyKartListener;
	}

	/**
	 * Nothing is reported when purchase is null, whatever the response. A response of 0 or
	 * ITEM_ALREADY_OWNED counts as bought, and the signature check then picks the state; for
	 * example, ITEM_ALREADY_OWNED with a failed signature gives IAP_ERROR_CERTIFICATE.
	 */
	IabHelper.OnIabPurchaseFinishedListener	mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			int vResponse = result.getResponse();
			// Declared final so the consume callback below can capture them.
			final String vOrderID = (purchase != null) ? purchase.getOrderId() : "";
			final boolean vIsSignatureOk = (purchase != null) ? purchase.getIsSignatureCheckedOk()
					: false;
			if (purchase != null)
			{
				IAPState vIAPState = IAPState.IAP_ERROR;
				if ((vResponse == 0) || (vResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
					vIAPState = vIsSignatureOk ? IAPState.IAP_BUY_OK : IAPState.IAP_ERROR_CERTIFICATE;
				}

				// A bought consumable is reported only after consumption succeeds; a failed
				// consume produces no callback. Other items and any error are reported at once.
				if (_IsConsumable && (vIAPState == IAPState.IAP_BUY_OK)) {
					// consume the bought item
					mHelper.consumeAsync(purchase,
							new IabHelper.OnConsumeFinishedListener() {
								public void onConsumeFinished(
										Purchase purchase,
										IabResult result)
								{
									if (result.isSuccess())
									{
										if (_OnBuyPoppyKartListener != null) {
											
											String s = (purchase != null ? purchase.getSku() : _SKU) ;
											_OnBuyPoppyKartListener.onBuyPoppyKart(IAPState.IAP_BUY_OK, 
													s,
													_IsConsumable, vOrderID, vIsSignatureOk);
										}
									}
								}
							});
				}
				else
				{
					if (_OnBuyPoppyKartListener != null) {
						String s = (purchase != null ? purchase.getSku() : _SKU) ;
						_OnBuyPoppyKartListener.onBuyPoppyKart(vIAPState, 
								s,
								_IsConsumable, vOrderID, vIsSignatureOk);
					}
				}
			}
		}
	};

	/**
	 * One entry per SKU returned by the inventory query; HasPurchase and IsSignatureOK are visible
	 * only inside this package.
	 */
	public class MyProduct {
		public String	SKU;
		public String	Price;
		public String	Currency;
		public String	CurrencySymbol;
		public String OrderId;
		boolean HasPurchase;
		boolean	IsSignatureOK ;
	}

	// Called when the inventory query has finished.
	IabHelper.QueryInventoryFinishedListener	mGotInventoryListener	= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure())
			{
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			List<MyProduct> vListProducts = new ArrayList<MyProduct>();

			for (String vSKU : inventory.getAllSkus()) {
				MyProduct vProduct = new MyProduct();
				SkuDetails vSkuDetails = inventory.getSkuDetails(vSKU);
				Purchase vPurchase = inventory.getPurchase(vSKU);
				vProduct.SKU = vSKU;
				vProduct.Price = vSkuDetails.getPrice();
				vProduct.OrderId = (vPurchase != null) ? vPurchase.getOrderId() : null;
				vProduct.IsSignatureOK = (vPurchase != null) ? vPurchase.getIsSignatureCheckedOk() : false;
					// Currency comes from the device's default locale, not from the SKU details;
					// Currency.getInstance throws for locales with no country, so both fields fall
					// back to empty strings.
					try {
						Currency vCurrency = Currency.getInstance(Locale.getDefault());
						if (vCurrency != null) {
							vProduct.Currency = vCurrency.getCurrencyCode();
							vProduct.CurrencySymbol = vCurrency.getSymbol();
						} else {
							vProduct.Currency = "";
							vProduct.CurrencySymbol = "";
						}
					} catch (Exception e) {
						vProduct.Currency = "";
						vProduct.CurrencySymbol = "";
					}

				vProduct.HasPurchase = inventory.hasPurchase(vSKU);

				vListProducts.add(vProduct);
			}

			if (_OnLoadProductsPoppyKartListener != null) {
				_OnLoadProductsPoppyKartListener.onLoadProductsPoppyKart(vListProducts);
			}

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			// Runs any pending purchase once products are loaded.
			if (mRunnable != null) {
				mRunnable.run();
			}
		}
	};

	// Délégué quand les produits ont été chargés
	public interface OnLoadProductsPoppyKartListener {
		void onLoadProductsPoppyKart(List<MyProduct> pListProducts);
	}
	private OnLoadProductsPoppyKartListener	_OnLoadProductsPoppyKartListener;

	private void SetOnLoadProductsPoppyKartListener(OnLoadProductsPoppyKartListener pOnLoadProductsPoppyKartListener) {
		_OnLoadProductsPoppyKartListener  = pOnLoadProductsPoppyKartListener;
	}


	protected Runnable	mRunnableLoadAllProducts	= null;




	/**
	 * Runs only once while mIsInitInapp is true. The public key comes from the KEYINAPP string
	 * resource, and placeholder keys or com.example package names abort with an exception.
	 */
	public void InitInApp(Context pContext) {
		if (mIsInitInapp == false) {
			mIsInitInapp = true;
			// The app's public key is read from the resources
			String sBase64PublicKey = mContext.getText(R.string.KEYINAPP).toString() ;
			if (sBase64PublicKey.contains("CONSTRUCT_YOUR")) { throw new RuntimeException(
					"Please put your app's public key in MainActivity.java. See README."); }
			if (mContext.getPackageName().startsWith("com.example"))
			{
				throw new RuntimeException(
						"Please change the sample's package name! See README.");
			}

			// Create the helper, passing it our context and the public key to
			// verify signatures with
			Log.d(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(mContext, sBase64PublicKey);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result)
				{
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess())
					{
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: "
								+ result);
						// Clearing the flag lets a later Buy or LoadAllProducts call retry setup.
						mIsInitInapp = false;
						return;
					}

					// Buy and LoadAllProducts each clear both runnables before queuing one, so at
					// most one kind of pending work is set here.
					if (mRunnableLoadAllProducts != null) {
						mRunnableLoadAllProducts.run();
					} else if (mRunnable != null) {
						// A purchase was requested before setup completed
						mRunnable.run();
					}
				}
			});

		}
	}
	
	/**
	 * Stores the SKU, consumable flag and listener in fields, which the purchase callbacks read
	 * later, so a second Buy before the first finishes replaces them.
	 */
	public void Buy(final Activity pActivity ,String pSKU, boolean pIsConsumable, OnBuyPoppyKartListener onBuyPoppyKartListener) {
		SetSKU(pSKU);
		SetIsConsumable(pIsConsumable);
		SetOnBuyPoppyKartListener(onBuyPoppyKartListener);
		mRunnable = null;
		mRunnableLoadAllProducts = null;
		if (mIsInitInapp == false) {
			Log.i("#INAPP","BUY-ASYNC");
			mRunnable =
					new Runnable()
			{
				public void run()
				{
					Log.d(TAG, "Launching purchase flow for gas.");
					// RC_REQUEST is the request code that onActivityResult passes back to the
					// helper to match this flow.
					mHelper.launchPurchaseFlow(pActivity, _SKU, RC_REQUEST,
							mPurchaseFinishedListener);
				}
			};
			
			InitInApp(pActivity);
		}
		else
		{
			Log.i("#INAPP","BUY-SYNC");
			mRunnable = null;
			Log.d(TAG, "Launching purchase flow for gas.");
			mHelper.launchPurchaseFlow(pActivity, _SKU, RC_REQUEST,
					mPurchaseFinishedListener);
		}


	}
	/**
	 * Copies the SKUs into a list, because the inventory query takes a List; the true argument
	 * asks the helper to fetch item details as well as purchases.
	 */
	public void LoadAllProducts(final Activity pActivity ,String[] pSKUs, OnLoadProductsPoppyKartListener onLoadProductsPoppyKartListener) {
		SetOnLoadProductsPoppyKartListener(onLoadProductsPoppyKartListener); 
		mRunnable = null;
		mRunnableLoadAllProducts = null;
		final List< String > arraySKUs = new ArrayList< String >();

		for (int i = 0; i < pSKUs.length; i++) {
			arraySKUs.add(pSKUs[i]);
		}
		
		if (mIsInitInapp == false) {
			Log.i("#INAPP","BUY-ASYNC");
			InitInApp(pActivity);
			mRunnableLoadAllProducts =
					new Runnable()
			{
				public void run()
				{
					mHelper.queryInventoryAsync(true, arraySKUs, mGotInventoryListener);
				}
			};
		}
		else
		{
					mHelper.queryInventoryAsync(true, arraySKUs, mGotInventoryListener);
		}
		
	}

	void complain(String message)
	{
		Log.e(TAG, "**** MyInApp Error: " + message);
		alert("Error: " + message);
	}
	void alert(String message)
	{
	}

	/**
	 * Returns false when the helper consumed the result and true otherwise, so the caller should
	 * handle the result itself only when true.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean vReturn = true ;
		// Pass on the activity result to the helper for handling
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
			if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
				vReturn = false ;
			}

		return vReturn ;
	}

}
