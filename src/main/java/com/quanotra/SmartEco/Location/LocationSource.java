package com.quanotra.SmartEco.Location;

import android.location.Location;

/**
 * A source of positions and NMEA sentences that {@link LocationProviderService} runs: started with
 * a listener, paused and resumed as the service is, and stopped when another source replaces it.
 */
public interface LocationSource {

    /**
     * Receives what the source produces.
     */
    interface Listener {

        void onNewLocation(LocationSourceType sourceType, Location newLocation);

        void onNewNMEA(long timestamp, String newNMEAString);

    }

    /**
     * @param listener    receives the source's locations and NMEA sentences until {@link #stop()}
     * @param startPaused true to start without delivering until {@link #resume()}
     */
    void start(Listener listener, boolean startPaused);

    void stop();

    void resume();

    void pause();

}
