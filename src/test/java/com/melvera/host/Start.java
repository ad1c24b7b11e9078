package com.melvera.host;

import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.R;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Rolodex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (the README's command): the program started as a phone starts it, under Robolectric,
 * from the launcher through the first-run download and the engine load to the main map, which it
 * then shows with a GPS fix in San Francisco and, two minutes on, the traffic near it. It prints the screens passed and what the map shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        final MainActivity main = phone.launch().get();
        phone.drive(37.7749, -122.4194);
        // The traffic near the fix comes with the traffic updater's next round, two minutes on.
        phone.idle(120000);
        for (int i = 0; i < 50 && EngineManager.getEngineManager().getEngine().getTrafficManager().getTrafficEvents().isEmpty(); i++) {
            Thread.sleep(100);
        }
        phone.idle(5000);
        System.out.println("Screens: " + String.join(" -> ", phone.screens));
        final GeographicCoord position = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation().getPosition();
        System.out.println("Position: " + position.getLatitude() + ", " + position.getLongitude());
        System.out.println("Speed limit: " + Phone.texts(main.findViewById(R.id.speedLimitIndicationWidget)));
        for (int id : new int[] {R.id.rolodex_yelp, R.id.rolodex_weather, R.id.rolodex_traffic, R.id.rolodex_gas}) {
            final Rolodex square = main.findViewById(id);
            final StringBuilder items = new StringBuilder();
            for (int i = 0; i < square.getAdapter().getCount(); i++) {
                square.flip(i);
                phone.idle(0);
                items.append(i == 0 ? "" : "| ").append(Phone.texts(square.getCurrentView()));
            }
            System.out.println("Square " + square.getName() + " (" + square.getAdapter().getCount() + "): " + items);
        }
    }
}
