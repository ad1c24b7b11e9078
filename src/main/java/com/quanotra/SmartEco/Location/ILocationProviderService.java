/*
 * Defines the binder contract for the location provider service's thirteen calls. Stub runs on the
 * service side: onTransact checks each request and dispatches it to the abstract methods. Proxy
 * runs on the caller side: each method writes the arguments into a parcel and makes a synchronous
 * transact, then reads the reply. Each transaction code is FIRST_CALL_TRANSACTION plus an offset,
 * so the order of the constants, and the order in which arguments are written and read, is the
 * contract both sides must share. Every reply starts with an exception header. Only the four
 * boolean calls then add an int result, 1 for true and 0 for false.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of {@link LocationProviderService}, through which {@link WrappedLocationManager}
 * chooses the location source and registers its listeners. Written by hand the way the AIDL tool
 * writes it, as the build has no AIDL step.
 */
public interface ILocationProviderService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ILocationProviderService {

        /**
         * Used three ways: written as the token at the head of each request, checked by
         * enforceInterface, and used as the key for queryLocalInterface. Both ends must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.quanotra.SmartEco.Location.ILocationProviderService";

        /**
         * The codes run consecutively from the first to the last. The range check in onTransact
         * relies on playBackLog being lowest and isManualLocationActive highest, so a new call
         * goes at the end and moves that upper bound.
         */
        static final int TRANSACTION_playBackLog = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setManualLocation = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancelManualLocation = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_useGPSLocation = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_addNmeaListener = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_removeNmeaListener = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_requestLocationUpdates = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_monitorLocationUpdates = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_removeUpdates = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_requestLastKnownLocation = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_isManualLocationActive = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            // Registers this object under the descriptor, so a caller in the same process gets
            // this object back from asInterface rather than a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an ILocationProviderService, generating a proxy if needed.
         */
        public static ILocationProviderService asInterface(IBinder obj) {
            // A null binder gives a null interface, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // Within one process this is the stub itself, and calls skip parceling entirely.
            // Across processes it is null, and the binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILocationProviderService) {
                return (ILocationProviderService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the range check, because INTERFACE_TRANSACTION lies outside the call
            // codes and carries no interface token to enforce.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range are left to Binder's own handling.
            if (code < TRANSACTION_playBackLog || code > TRANSACTION_isManualLocationActive) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws a SecurityException when the request's token differs from the descriptor,
            // before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Set by the calls that answer; the others reply with no result.
            Boolean result = null;
            switch (code) {
                case TRANSACTION_playBackLog:
                    this.playBackLog(data.readString());
                    break;
                case TRANSACTION_setManualLocation:
                    // A leading int marks whether a Location follows: 0 means null, anything else
                    // means one is parcelled next. This mirrors the flag the proxy writes.
                    this.setManualLocation(data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_cancelManualLocation:
                    this.cancelManualLocation();
                    break;
                case TRANSACTION_useGPSLocation:
                    // The boolean travels as an int, so any non-zero value reads as true.
                    this.useGPSLocation(data.readInt() != 0);
                    break;
                case TRANSACTION_pause:
                    this.pause();
                    break;
                case TRANSACTION_resume:
                    this.resume();
                    break;
                case TRANSACTION_addNmeaListener:
                    // The caller's listener arrives as a binder and is wrapped so the service can
                    // call back into it. A null binder yields a null listener.
                    result = this.addNmeaListener(INMEAListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeNmeaListener:
                    this.removeNmeaListener(INMEAListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestLocationUpdates: {
                    // Read in the order the proxy writes: long, then float, then binder. Swapping
                    // any of them would misread every later value.
                    long minTime = data.readLong();
                    float minDistance = data.readFloat();
                    result = this.requestLocationUpdates(minTime, minDistance,
                            ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_monitorLocationUpdates:
                    result = this.monitorLocationUpdates(ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeUpdates:
                    this.removeUpdates(ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestLastKnownLocation:
                    this.requestLastKnownLocation(ILocationListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_isManualLocationActive:
                    result = this.isManualLocationActive();
                    break;
            }
            // Written for void calls too, because the proxy's readException always expects this
            // header.
            reply.writeNoException();
            // Only the boolean calls set result, so a void reply ends after the header. For
            // example, isManualLocationActive returning true adds a single int, 1.
            if (result != null) {
                reply.writeInt(result ? 1 : 0);
            }
            return true;
        }

        private static class Proxy implements ILocationProviderService {

            /**
             * The binder of the service, which may be in another process. Every call goes through
             * it.
             */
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
             * Every request must start with the interface token, or the stub's enforceInterface
             * rejects it.
             */
            private static Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call and recycles its data; returns the reply past the exception header,
             * for the caller to read the result from and recycle.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The data parcel is always recycled here. The reply is recycled here only if
                // transact or readException throws; on success it passes to the caller, who must
                // recycle it.
                Parcel reply = Parcel.obtain();
                boolean replied = false;
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply. Otherwise it leaves
                    // the reply positioned at the result.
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

            private void callVoid(int code, Parcel data) throws RemoteException {
                // Void calls have no result to read, so the reply is recycled at once.
                call(code, data).recycle();
            }

            private boolean callBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // Reads the int the stub appends for boolean calls. Any non-zero value is
                    // true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private static Parcel withBinder(IInterface listener) {
                Parcel data = begin();
                // A null listener is sent as a null binder, and the stub's asInterface turns it
                // back into null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return data;
            }

            @Override
            public void playBackLog(String logFileName) throws RemoteException {
                Parcel data = begin();
                data.writeString(logFileName);
                callVoid(TRANSACTION_playBackLog, data);
            }

            @Override
            public void setManualLocation(Location location) throws RemoteException {
                Parcel data = begin();
                if (location != null) {
                    // The presence flag the stub reads before deciding whether to unparcel a
                    // Location.
                    data.writeInt(1);
                    location.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                callVoid(TRANSACTION_setManualLocation, data);
            }

            @Override
            public void cancelManualLocation() throws RemoteException {
                callVoid(TRANSACTION_cancelManualLocation, begin());
            }

            @Override
            public void useGPSLocation(boolean useCarLocation) throws RemoteException {
                Parcel data = begin();
                // Encoded as 1 or 0 to match the stub's non-zero test.
                data.writeInt(useCarLocation ? 1 : 0);
                callVoid(TRANSACTION_useGPSLocation, data);
            }

            @Override
            public void pause() throws RemoteException {
                callVoid(TRANSACTION_pause, begin());
            }

            @Override
            public void resume() throws RemoteException {
                callVoid(TRANSACTION_resume, begin());
            }

            @Override
            public boolean addNmeaListener(INMEAListener listener) throws RemoteException {
                return callBoolean(TRANSACTION_addNmeaListener, withBinder(listener));
            }

            @Override
            public void removeNmeaListener(INMEAListener listener) throws RemoteException {
                callVoid(TRANSACTION_removeNmeaListener, withBinder(listener));
            }

            @Override
            public boolean requestLocationUpdates(long minTime, float minDistance, ILocationListener listener) throws RemoteException {
                Parcel data = begin();
                data.writeLong(minTime);
                data.writeFloat(minDistance);
                // The same null-to-null-binder rule as withBinder, written after the two numbers
                // so the stub reads long, float, then binder.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return callBoolean(TRANSACTION_requestLocationUpdates, data);
            }

            @Override
            public boolean monitorLocationUpdates(ILocationListener listener) throws RemoteException {
                return callBoolean(TRANSACTION_monitorLocationUpdates, withBinder(listener));
            }

            @Override
            public void removeUpdates(ILocationListener listener) throws RemoteException {
                callVoid(TRANSACTION_removeUpdates, withBinder(listener));
            }

            @Override
            public void requestLastKnownLocation(ILocationListener listener) throws RemoteException {
                callVoid(TRANSACTION_requestLastKnownLocation, withBinder(listener));
            }

            @Override
            public boolean isManualLocationActive() throws RemoteException {
                return callBoolean(TRANSACTION_isManualLocationActive, begin());
            }

        }

    }

    void playBackLog(String logFileName) throws RemoteException;

    void setManualLocation(Location location) throws RemoteException;

    void cancelManualLocation() throws RemoteException;

    void useGPSLocation(boolean useCarLocation) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    boolean addNmeaListener(INMEAListener listener) throws RemoteException;

    void removeNmeaListener(INMEAListener listener) throws RemoteException;

    boolean requestLocationUpdates(long minTime, float minDistance, ILocationListener listener) throws RemoteException;

    boolean monitorLocationUpdates(ILocationListener listener) throws RemoteException;

    void removeUpdates(ILocationListener listener) throws RemoteException;

    void requestLastKnownLocation(ILocationListener listener) throws RemoteException;

    boolean isManualLocationActive() throws RemoteException;

}
