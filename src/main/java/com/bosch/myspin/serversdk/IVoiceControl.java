/*
 * Carries the voice-control calls (start and end a session with an int constraint, query whether a
 * session is active, register a callback binder) across Android Binder IPC. The caller gets an
 * IVoiceControl from asInterface, either a local implementation or a VoiceControlProxy. The proxy
 * packs each call into a Parcel headed by the interface token and sends it with a transaction
 * code. On the receiving side, VoiceControlStub.onTransact maps that code back to the matching
 * method and writes the result into the reply. Both sides rely on the same descriptor string, the
 * same TRANSACTION_ constants and the same argument order.
 */
package com.bosch.myspin.serversdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for Voice Control, exchanged under the descriptor
 * "com.bosch.myspin.serversdk.voicecontrol.IVoiceControl".
 */
public interface IVoiceControl extends IInterface {
    
    /**
     * Start Voice Control session.
     * @param constraint session constraint.
     */
    void startSession(final int constraint) throws RemoteException;
    
    /**
     * @return <code>true</code> if the session is active, otherwise - <code>false</code>. 
     */
    boolean isSessionActive() throws RemoteException;
    
    /**
     * End the Voice Control session.
     * @param constraint session constraint.
     */
    void endSession(final int constraint) throws RemoteException;
    
    /**
     * Register Voice Control callback.
     * @param callback IBinder object.
     */
    void registerCallback(final IBinder callback) throws RemoteException;

/**
 * IVoiceControl stub.
 */
abstract class VoiceControlStub extends Binder implements IVoiceControl {
        
        /**
         * Returns the local IVoiceControl behind the binder, or a proxy to the remote one.
         * @param obj binder object
         * @return IVoiceControl, or null if obj is null
         */
        public static IVoiceControl asInterface(final IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must null-check the
            // result.
            if ((obj == null)) {
                return null;
            }
            // If the binder reports a local object for this descriptor that is an IVoiceControl,
            // calls go to it directly with no parceling.
            IInterface iin = obj.queryLocalInterface("com.bosch.myspin.serversdk.voicecontrol.IVoiceControl");
            if (((iin != null) && (iin instanceof IVoiceControl))) {
                return ((IVoiceControl) iin);
            }
            // Otherwise each call is marshalled and sent through the binder by a new proxy.
            return new VoiceControlProxy(obj);
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int
                flags) throws RemoteException {
            String descriptor = "com.bosch.myspin.serversdk.voicecontrol.IVoiceControl";
            switch (code) {
                // Answers a descriptor query, so there is no incoming token to check here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_startSession: {
                    // Throws SecurityException unless the data begins with the same token the
                    // proxy writes first, so a parcel meant for another interface is rejected
                    // before any argument is read.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.startSession(_arg0);
                    // Writes an empty exception header that the proxy's readException consumes
                    // before reading any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_endSession: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.endSession(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isSessionActive: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isSessionActive();
                    reply.writeNoException();
                    // The boolean travels as an int: true becomes 1, false becomes 0, and the
                    // proxy turns any non-zero value back into true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    IBinder _arg0;
                    // Gets back the binder the proxy wrote with writeStrongBinder, which for a
                    // remote caller arrives as a reference to that caller's object.
                    _arg0 = data.readStrongBinder();
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    break; 
            }
            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        // Proxy object
        static final class VoiceControlProxy implements IVoiceControl {
            /**
             * The binder given to asInterface. It is never reassigned, and asBinder returns it.
             */
            private IBinder mRemote;
            VoiceControlProxy(final IBinder remote) {
                mRemote = remote;
            }
            
            @Override
            public final IBinder asBinder() {
                return mRemote;
            }
            
            @Override
            public final void startSession(final int constraint) throws RemoteException {
                // The data and reply parcels are taken from the pool and must be recycled once the
                // call ends.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, and the arguments must follow in the order the
                    // stub reads them.
                    _data.writeInterfaceToken("com.bosch.myspin.serversdk.voicecontrol.IVoiceControl");
                    _data.writeInt(constraint);
                    // Flag 0 makes this a two-way call that blocks until the stub has written the
                    // reply.
                    mRemote.transact(VoiceControlStub.TRANSACTION_startSession, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public final void endSession(final int constraint) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.bosch.myspin.serversdk.voicecontrol.IVoiceControl");
                    _data.writeInt(constraint);
                    mRemote.transact(VoiceControlStub.TRANSACTION_endSession, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public final boolean isSessionActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.bosch.myspin.serversdk.voicecontrol.IVoiceControl");
                    mRemote.transact(VoiceControlStub.TRANSACTION_isSessionActive, _data, _reply, 0);
                    _reply.readException();
                    // Reads the int only after the exception header, matching the order the stub
                    // wrote it; for example, a reply int of 1 gives true.
                    _result = ((0 != _reply.readInt()));
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
            public final void registerCallback(final IBinder callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.bosch.myspin.serversdk.voicecontrol.IVoiceControl");
                    _data.writeStrongBinder(callback);
                    mRemote.transact(VoiceControlStub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        
        
        /**
         * The codes start at FIRST_CALL_TRANSACTION (1), so startSession is 1, isSessionActive 2,
         * endSession 3 and registerCallback 4. Proxy and stub must agree on these values, or calls
         * land on the wrong method.
         */
        static final int TRANSACTION_startSession = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isSessionActive = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_endSession = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
    
    }
}
