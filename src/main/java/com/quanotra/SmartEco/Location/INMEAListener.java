/*
 * Defines the one-call callback contract through which NMEA sentences reach a listener. On the
 * service side, Proxy writes the timestamp and sentence and waits for the reply. On the listener
 * side, Stub checks the token, reads both values in the same order, and calls onNmeaReceived.
 */
package com.quanotra.SmartEco.Location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which {@link LocationProviderService} sends NMEA sentences. Written by
 * hand the way the AIDL tool writes it, as the build has no AIDL step.
 */
public interface INMEAListener extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements INMEAListener {

        /**
         * Must match on both ends: it is the request token, the answer to INTERFACE_TRANSACTION,
         * and the key for in-process lookup.
         */
        private static final String DESCRIPTOR = "com.quanotra.SmartEco.Location.INMEAListener";

        static final int TRANSACTION_onNmeaReceived = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an INMEAListener, generating a proxy if needed.
         */
        public static INMEAListener asInterface(IBinder obj) {
            // A null binder gives a null listener. Otherwise the caller receives the local stub
            // when in-process, or a Proxy across processes.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INMEAListener) {
                return (INMEAListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unknown codes fall through to Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onNmeaReceived: {
                    // Rejects a request whose leading token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a long, then a string: the order the proxy writes them.
                    long timestamp = data.readLong();
                    String nmea = data.readString();
                    this.onNmeaReceived(timestamp, nmea);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INMEAListener {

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
            public void onNmeaReceived(long aTimestamp, String aNmeaSentence) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(aTimestamp);
                    data.writeString(aNmeaSentence);
                    // Flags of 0 make a synchronous call, so the service's calling thread waits
                    // until the listener's onNmeaReceived returns.
                    mRemote.transact(TRANSACTION_onNmeaReceived, data, reply, 0);
                    // Rethrows on this side any exception the listener wrote back.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }

    void onNmeaReceived(long aTimestamp, String aNmeaSentence) throws RemoteException;

}
