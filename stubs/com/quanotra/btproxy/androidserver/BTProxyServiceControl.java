package com.quanotra.btproxy.androidserver;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for the Bluetooth proxy's service control (a device link, not rebuilt here): binds the
 * given proxy service and tells the listener once it is bound. No Bluetooth device connects, so no
 * device or datagram ever reaches the listener.
 */
public class BTProxyServiceControl {

    public interface BTProxyStateListener {
        void onServiceConnected();

        void onDeviceConnected(BluetoothDevice remoteDevice);

        void onDatagramReceived(String type, byte[] data);

        void onDeviceDisconnected(BluetoothDevice remoteDevice);

        void onServiceDisconnected();

        void onBluetoothDisabled();
    }

    private final Class<? extends BTProxyService> mServiceClass;
    private final Context mContext;
    private ServiceConnection mConnection;

    public BTProxyServiceControl(Class<? extends BTProxyService> serviceClass, Context context) {
        mServiceClass = serviceClass;
        mContext = context;
    }

    public void bindService(final BTProxyStateListener listener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                listener.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                listener.onServiceDisconnected();
            }
        };
        mContext.bindService(new Intent(mContext, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
    }
}
