/*
 * Holds what queryInventoryAsync fills in: SKU details and owned purchases, each keyed by SKU, so
 * unknown SKUs give null or false; insertion order is kept, so getAllSkus follows the order the
 * details arrived in.
 */
package fr.norsavo.webroxtablethandset.inapputil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<String> getAllSkus() {
		return new ArrayList<String>(mSkuMap.keySet());
	}

	public SkuDetails getSkuDetails(String pSku) {
		return mSkuMap.get(pSku);
	}

	public Purchase getPurchase(String pSku) {
		return mPurchaseMap.get(pSku);
	}

	public boolean hasPurchase(String pSku) {
		return mPurchaseMap.containsKey(pSku);
	}
}
