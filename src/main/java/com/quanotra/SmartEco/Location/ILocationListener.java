/*
 * Carries location callbacks over Binder. Stub unpacks incoming transactions and passes them to
 * the two abstract methods. Proxy packs a caller's arguments into a Parcel and sends them to a
 * remote binder. Both sides keep the same field order: interface token, source type, any ints,
 * then for each object a flag (1 present, 0 null) followed by its parcelled contents.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which {@link LocationProviderService} sends locations; the source type
 * travels as the ordinal of {@link LocationSourceType}. Written by hand the way the AIDL tool
 * writes it, as the build has no AIDL step.
 */
public interface ILocationListener extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ILocationListener {

        /**
         * Written as the token of every call and checked by enforceInterface, so both processes
         * must use this same string.
         */
        private static final String DESCRIPTOR = "com.quanotra.SmartEco.Location.ILocationListener";

        /**
         * Proxy sends these codes and onTransact switches on them, so each method's code must be
         * the same on both sides.
         */
        static final int TRANSACTION_onLocationChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an ILocationListener, generating a proxy if needed.
         */
        public static ILocationListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process, this finds the Stub itself, so calls go straight to it without
            // any parcelling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILocationListener) {
                return (ILocationListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLocationChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int sourceType = data.readInt();
                    // The presence flag is read before the Location, so a sender that wrote 0
                    // delivers null.
                    Location location = data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null;
                    this.onLocationChanged(sourceType, location);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int sourceType = data.readInt();
                    int status = data.readInt();
                    // The Bundle uses the same presence flag, read here after the status int.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onStatusChanged(sourceType, status, bundle);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILocationListener {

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

            @Override
            public void onLocationChanged(int aLocationSourceType, Location aLocation) throws RemoteException {
                // Parcels are taken from the system pool and must be recycled, which the finally
                // block does even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(aLocationSourceType);
                    if (aLocation != null) {
                        data.writeInt(1);
                        aLocation.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A flags value of 0 makes the call synchronous: the caller waits for the
                    // reply. readException then rethrows any exception the remote side reported
                    // instead of writeNoException.
                    mRemote.transact(TRANSACTION_onLocationChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatusChanged(int aLocationSourceType, int aStatus, Bundle aBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(aLocationSourceType);
                    data.writeInt(aStatus);
                    if (aBundle != null) {
                        data.writeInt(1);
                        aBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onStatusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }

    /**
     * aLocationSourceType is the ordinal of a LocationSourceType.
     */
    void onLocationChanged(int aLocationSourceType, Location aLocation) throws RemoteException;

    void onStatusChanged(int aLocationSourceType, int aStatus, Bundle aBundle) throws RemoteException;

}
