/** Stand-in for Google Play's In-app Billing v3 AIDL interface IInAppBillingService (not the real SDK). */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /** Local binder base; implementations live in the same process. */
    public static abstract class Stub extends Binder implements IInAppBillingService {

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Returns the binder itself when it is a local implementation; this stand-in has no remote proxy, so anything else gives null. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return null;
        }
    }
}
