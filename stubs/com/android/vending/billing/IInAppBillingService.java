// Stand-in for Google Play's billing service interface: the methods the helper calls, no marshalling.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int pApiVersion, String pPackageName, String pType) throws RemoteException;

	Bundle getSkuDetails(int pApiVersion, String pPackageName, String pType, Bundle pSkusBundle)
			throws RemoteException;

	Bundle getBuyIntent(int pApiVersion, String pPackageName, String pSku, String pType, String pDeveloperPayload)
			throws RemoteException;

	Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken)
			throws RemoteException;

	int consumePurchase(int pApiVersion, String pPackageName, String pPurchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String	DESCRIPTOR	= "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder pBinder) {
			// A binder from another process gives null here, unlike the AIDL-generated Stub, which
			// wraps it in a proxy.
			return (pBinder == null) ? null : (IInAppBillingService) pBinder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
