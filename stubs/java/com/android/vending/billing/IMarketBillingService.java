// Stand-in for the old Market in-app billing AIDL interface (IMarketBillingService). There is no
// Market billing here: a bound binder that is not a local service gets a stand-in that answers
// every request with RESULT_BILLING_UNAVAILABLE (3) and no request id, so nothing is ever paid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        public static IMarketBillingService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService) {
                return (IMarketBillingService) local;
            }
            return new IMarketBillingService() {
                @Override
                public Bundle sendBillingRequest(Bundle request) {
                    Bundle response = new Bundle();
                    response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    response.putLong("REQUEST_ID", -1);
                    return response;
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
