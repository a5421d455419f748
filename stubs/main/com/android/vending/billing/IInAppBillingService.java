// Stand-in for the store's published billing interface: the four calls the game makes, and Stub with asInterface for a local binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub(){
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder b){
			if (b == null){
				return null;
			}
			// A binder from another process gives null here, unlike the generated AIDL stub, which
			// wraps it in a proxy.
			return (IInAppBillingService) b.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder(){
			return this;
		}
	}
}
