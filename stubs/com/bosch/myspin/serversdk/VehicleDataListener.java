package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;

/**
 * Stand-in for the head-unit SDK's vehicle-data listener (a car head unit is a device, not rebuilt here).
 */
public interface VehicleDataListener {
    void onVehicleDataUpdate(long timestamp, MySpinVehicleData vehicleData);
}
