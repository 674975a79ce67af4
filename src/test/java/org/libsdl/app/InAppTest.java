/*
 * Robolectric tests that drive InApp against a BillingServiceStandIn registered with the shadow
 * application as the com.android.vending billing service. Each helper calls LoadAllProducts or
 * Buy, then idles the main looper so the billing helper's posted callbacks run. Loaded products
 * and every onBuyPoppyKart call are collected into lists for the assertions. setUp fills the
 * shared catalogue with prices for gas and kart.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {
	Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	HashMap<String, String> mCatalogue = new HashMap<String, String>();
	/**
	 * Shares mCatalogue by reference, so the store sees the prices put in setUp.
	 */
	BillingServiceStandIn mStore = new BillingServiceStandIn(mActivity, mCatalogue);
	InApp mInApp = new InApp(mActivity);
	List<InApp.MyProduct> mProducts = new ArrayList<InApp.MyProduct>();
	List<List<Object>> mBuys = new ArrayList<List<Object>>();

	@Before
	public void setUp() {
		mCatalogue.put("gas", "0,99 €");
		mCatalogue.put("kart", "1,99 €");
	}

	/**
	 * Without this, bindService finds no service and InApp's billing setup fails, which
	 * failedSetupIsTriedAgainByTheNextCall relies on.
	 */
	void registerStore() {
		shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "Billing"), mStore);
	}

	void load(String... pSKUs) {
		mInApp.LoadAllProducts(mActivity, pSKUs, new InApp.OnLoadProductsPoppyKartListener() {
			public void onLoadProductsPoppyKart(List<InApp.MyProduct> pListProducts) {
				mProducts.addAll(pListProducts);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	void buy(String pSKU, boolean pIsConsumable, Intent pResult) {
		mInApp.Buy(mActivity, pSKU, pIsConsumable, new InApp.OnBuyPoppyKartListener() {
			public void onBuyPoppyKart(InApp.IAPState pIAPState, String pSKU, boolean pIsConsumable, String pOrderId,
					boolean pIsSignatureCheckedOk) {
				mBuys.add(Arrays.<Object> asList(pIAPState, pSKU, pIsConsumable, pOrderId, pIsSignatureCheckedOk));
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		if (pResult != null) {
			// InApp returns false for a result it handles itself, the reverse of the true expected
			// for another request code in onActivityResultLeavesOtherRequestsToTheCaller.
			assertFalse(mInApp.onActivityResult(InApp.RC_REQUEST, Activity.RESULT_OK, pResult));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void storedLicenceInPlainTextIsNotPremium() {
		assertFalse(mInApp.mIsPremium);
		// A licence stored as plain text under License must not make a freshly built InApp
		// premium.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("License", mInApp.mDeviceId).commit();
		assertFalse(new InApp(mActivity).mIsPremium);
	}

	@Test
	public void loadAllProductsGivesDetailsAndOwnedPurchase() {
		registerStore();
		// Buys kart directly from the store before loading: it is paid for the one
		// getPurchaseResult, which records order GPA.STANDIN.1, and then unpaid again.
		mStore.setPaid(true);
		mStore.getBuyIntent(3, "", "kart", "inapp", "");
		mStore.getPurchaseResult();
		mStore.setPaid(false);
		load("gas", "kart", "unknown");
		// unknown is not in the catalogue, so only gas and kart come back, in the order requested.
		assertEquals(2, mProducts.size());
		InApp.MyProduct vGas = mProducts.get(0);
		InApp.MyProduct vKart = mProducts.get(1);
		// USD and $ do not come from the store's details, which carry only productId, type and
		// price.
		assertEquals(Arrays.asList("gas", "0,99 €", "USD", "$", false, null),
				Arrays.asList(vGas.SKU, vGas.Price, vGas.Currency, vGas.CurrencySymbol, vGas.HasPurchase, vGas.OrderId));
		// The store signs with empty strings, so the owned kart fails the signature check.
		assertEquals(Arrays.asList("kart", "1,99 €", "GPA.STANDIN.1", true, false),
				Arrays.asList(vKart.SKU, vKart.Price, vKart.OrderId, vKart.HasPurchase, vKart.IsSignatureOK));
	}

	@Test
	public void buyReportsOnlyPaidPurchasesAndRefusesBadSignatures() {
		registerStore();
		buy("gas", true, null);
		assertEquals(InApp.RC_REQUEST, shadowOf(mActivity).getLastIntentSenderRequest().requestCode);
		// The unpaid answer (response 1) yields no buy callback; mBuys ends with only the two
		// entries below.
		assertFalse(mInApp.onActivityResult(InApp.RC_REQUEST, Activity.RESULT_CANCELED, mStore.getPurchaseResult()));
		mStore.setPaid(true);
		buy("gas", true, mStore.getPurchaseResult());
		// gas is still owned after its refused consumable buy, so it was not consumed.
		assertEquals(Arrays.asList("gas"),
				mStore.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
		// an error response, and a signature that is not the key's
		buy("gas", false, new Intent().putExtra("RESPONSE_CODE", 6).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"O1\",\"productId\":\"gas\"}"));
		assertEquals(Arrays.asList(Arrays.asList(InApp.IAPState.IAP_ERROR_CERTIFICATE, "gas", true, "GPA.STANDIN.1", false),
				Arrays.asList(InApp.IAPState.IAP_ERROR, "gas", false, "O1", false)), mBuys);
	}

	@Test
	public void failedSetupIsTriedAgainByTheNextCall() {
		buy("gas", false, null);
		assertNull(shadowOf(mActivity).getLastIntentSenderRequest());
		assertTrue(mBuys.isEmpty());
		registerStore();
		load("gas");
		assertEquals("gas", mProducts.get(0).SKU);
	}

	@Test
	public void onActivityResultLeavesOtherRequestsToTheCaller() {
		registerStore();
		buy("gas", false, null);
		assertTrue(mInApp.onActivityResult(1, Activity.RESULT_OK, mStore.getPurchaseResult()));
	}
}
