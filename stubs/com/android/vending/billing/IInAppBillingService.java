// Stand-in for Google Play's in-app billing service contract (IInAppBillingService, version 3),
// which no Maven registry serves. The in-process stand-in service answers unpaid: a buy intent is
// refused (BILLING_RESPONSE_RESULT_USER_CANCELED) unless a test's own call has set a purchase with
// setTestPurchase; then the buy intent opens a screen whose result carries that purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static Stub standIn;

        /**
         * The stand-in service in this process, whatever binder the platform handed over.
         */
        public static synchronized IInAppBillingService asInterface(IBinder binder) {
            // An AIDL-generated Stub gives null for a null binder and a proxy for a remote one.
            // Here every other binder, null included, gets the one StandIn of this process.
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            if (standIn == null) {
                standIn = new StandIn();
            }
            return standIn;
        }

        /**
         * Only a test calls this: the next buy of this product is paid with this token.
         */
        public static synchronized void setTestPurchase(Context context, String productId, String purchaseToken) {
            ((StandIn) asInterface(null)).set(context.getApplicationContext(), productId, purchaseToken);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class StandIn extends Stub {
        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;

        private Context context;
        private String paidProductId;
        private String paidToken;

        synchronized void set(Context context, String productId, String purchaseToken) {
            this.context = context;
            this.paidProductId = productId;
            this.paidToken = purchaseToken;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : 3;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                                String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            if (context == null || !sku.equals(paidProductId)) {
                bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                return bundle;
            }
            try {
                JSONObject purchase = new JSONObject()
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", paidToken);
                Intent screen = new Intent("com.android.vending.billing.PURCHASE");
                screen.putExtra("RESPONSE_CODE", RESULT_OK);
                screen.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                // The signature is empty here, while Google Play signs the purchase data.
                screen.putExtra("INAPP_DATA_SIGNATURE", "");
                bundle.putInt("RESPONSE_CODE", RESULT_OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            paidProductId = null;
            return bundle;
        }
    }
}
