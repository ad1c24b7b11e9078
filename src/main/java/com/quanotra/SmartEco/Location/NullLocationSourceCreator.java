package com.quanotra.SmartEco.Location;

/**
 * Makes a source that delivers nothing: the service runs it until a GPS source or a log replay is
 * chosen. Its type is {@link LocationSourceType#GPS}, as it is no manual location.
 */
public class NullLocationSourceCreator implements ILocationSourceCreator {

    @Override
    public LocationSource create() {
        return new LocationSource() {
            @Override
            public void start(Listener listener, boolean startPaused) {
            }

            @Override
            public void stop() {
            }

            @Override
            public void resume() {
            }

            @Override
            public void pause() {
            }
        };
    }

    @Override
    public LocationSourceType getType() {
        return LocationSourceType.GPS;
    }

}
