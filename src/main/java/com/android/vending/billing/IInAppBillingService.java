/*
 * Carries the five billing calls across a Binder between an app and the billing service. On the
 * calling side, Stub.asInterface returns the local object when the binder lives in the same
 * process, and otherwise a Proxy that writes each call into a Parcel, transacts it and reads the
 * result back. On the serving side, onTransact reads the same Parcel layout and dispatches to the
 * abstract methods. Both sides share one layout: the interface token, the API version and the
 * package name, then the call's own arguments in a fixed order. A reply is an exception header
 * followed by an int, or by a presence flag and a Bundle.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of Google Play's in-app billing service (API version 3), bound through the
 * intent "com.android.vending.billing.InAppBillingService.BIND". Written by hand the way the AIDL
 * tool writes it, as the build has no AIDL step.
 */
public interface IInAppBillingService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * Written as the interface token of every call and checked by enforceInterface on receipt,
         * so it must equal the name the service side uses; on a mismatch the receiving side
         * refuses the call.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact treats
         * isBillingSupported through consumePurchase as one closed range. A new call therefore
         * needs the number after consumePurchase and a wider range check, and the numbering must
         * agree with the service's.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface in asInterface return this
            // object to callers in the same process, so they skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IInAppBillingService, generating a proxy if needed.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process yields the Stub itself, which is used directly; a remote
            // binder yields null here and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Answers the descriptor query itself and hands codes outside this interface to Binder.
         * For the rest it checks the token and reads the shared header, then each case reads its
         * own arguments in exactly the order its Proxy method wrote them.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            switch (code) {
                case TRANSACTION_isBillingSupported: {
                    int result = this.isBillingSupported(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    String type = data.readString();
                    // A leading 0 stands for a null Bundle; any other value means a Bundle
                    // follows, as getSkuDetails in the Proxy writes it.
                    Bundle skusBundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    writeBundle(reply, this.getSkuDetails(apiVersion, packageName, type, skusBundle));
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    String sku = data.readString();
                    String type = data.readString();
                    String developerPayload = data.readString();
                    writeBundle(reply, this.getBuyIntent(apiVersion, packageName, sku, type, developerPayload));
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    String type = data.readString();
                    String continuationToken = data.readString();
                    writeBundle(reply, this.getPurchases(apiVersion, packageName, type, continuationToken));
                    return true;
                }
                // Only consumePurchase's code can arrive here, because the range check has already
                // sent every code outside the five to Binder.
                default: {
                    int result = this.consumePurchase(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
        }

        /**
         * Reply layout for the Bundle calls is the no-exception header, then 1 and the Bundle, or
         * 0 alone for null; callBundle reads it back in that order.
         */
        private static void writeBundle(Parcel reply, Bundle result) {
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        /**
         * Each method builds a Parcel with begin, appends its arguments and sends it through
         * callInt or callBundle, which recycle both Parcels.
         */
        private static class Proxy implements IInAppBillingService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the header that onTransact reads before any per-call argument: the token,
             * then the API version, then the package name.
             */
            private static Parcel begin(int apiVersion, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            /**
             * Sends the call and recycles its data; returns the reply past the exception header,
             * for the caller to read the result from and recycle.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // data is recycled on every path. readException rethrows an exception the service
                // wrote into the reply. The reply goes to the caller only after that check passes;
                // if transact or readException throws, it is recycled here, so callers never clean
                // up after a failure.
                Parcel reply = Parcel.obtain();
                boolean replied = false;
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    replied = true;
                    return reply;
                } finally {
                    data.recycle();
                    if (!replied) {
                        reply.recycle();
                    }
                }
            }

            private int callInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private Bundle callBundle(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // A 0 flag gives null, mirroring writeBundle on the serving side.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(type);
                return callInt(TRANSACTION_isBillingSupported, data);
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(type);
                // This is the same presence flag that onTransact checks before creating the
                // Bundle; for null, only the 0 is sent.
                if (skusBundle != null) {
                    data.writeInt(1);
                    skusBundle.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return callBundle(TRANSACTION_getSkuDetails, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                // onTransact reads sku, type and payload in this order. All three are plain
                // strings, so swapping two of them would pass wrong values without any error.
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return callBundle(TRANSACTION_getBuyIntent, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(type);
                // A null continuationToken is written as a null string and arrives as null on the
                // serving side.
                data.writeString(continuationToken);
                return callBundle(TRANSACTION_getPurchases, data);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(purchaseToken);
                return callInt(TRANSACTION_consumePurchase, data);
            }

        }

    }

    /** 0 (OK) when the service bills items of this type for this app at this API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** The details (JSON, price included) of the products named by skusBundle's ITEM_ID_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** A BUY_INTENT that starts the purchase screen for the product. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** The products that the user owns, with their purchase data and signatures. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Gives up ownership of a purchase, so that its product can be bought again. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

}
