package com.melvera.SmartGPS.btproxy.androidserver;

import com.quanotra.btproxy.androidserver.BTProxyService;

/**
 * The app's Bluetooth proxy service (declared in the manifest): the proxy as it is, run in the
 * background for route sharing and pushed places.
 */
public class SilentBTProxyService extends BTProxyService {
}
