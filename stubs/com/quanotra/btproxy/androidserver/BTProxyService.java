package com.quanotra.btproxy.androidserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the Bluetooth proxy service (a device link, not rebuilt here): a service that can be
 * bound, with no Bluetooth link behind it.
 */
public class BTProxyService extends Service {

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
