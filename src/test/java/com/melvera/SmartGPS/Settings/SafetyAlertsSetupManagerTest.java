/*
 * Checks, on a real engine under Robolectric, that creating a SafetyAlertsSetupManager turns on
 * the fixed-speed and red-light alert types and that destroy turns them off. The test installs the
 * stub map data in a temporary folder and starts the shared EngineManager on that folder. It then
 * reads the active alert types back through a helper that queries one fixed point. tearDown clears
 * the EngineManager singleton, so each test starts with a fresh engine.
 */
package com.melvera.SmartGPS.Settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafetyAlertsSetupManagerTest {

    /**
     * Fixed query point; the expected lists below depend on the stub map data holding these two
     * alerts within 2 km of it.
     */
    private static final GeographicCoord CIVIC_CENTER = new GeographicCoord(37.7793, -122.4175);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        // EngineManager is process-wide; without this, a later test would get this engine and its
        // alert settings.
        EngineManager.clearEngineManager();
    }

    /** The types of the alerts within 2 km that the engine answers, nearest first. */
    private static String alerts(Engine engine) {
        List<SafetyAlert.Type> types = new ArrayList<SafetyAlert.Type>();
        // Types are collected in the order the manager returns them, so the asserted strings also
        // fix that order.
        for (SafetyAlert alert : engine.getSafetyAlertsManager().getSafetyAlerts(CIVIC_CENTER, 2000)) {
            types.add(alert.mType);
        }
        // List.toString gives "[TYPE_SPEED_FIXED, TYPE_RED_LIGHT]", or "[]" when no type is on.
        return types.toString();
    }

    @Test
    public void theConfiguredAlertTypesAreOnUntilTheSetupIsDestroyed() throws Exception {
        // The map data must be in the folder before the engine is started on it.
        Phone.installMapData(mFolder.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        EngineManager.getEngineManager().startEngineInit(mFolder.getRoot().getPath(), null, null, null, null, app,
                null, null);
        Engine engine = EngineManager.getEngineManager().getEngine();

        // As NavigatorService sets the engine's alerts up when it is ready, and takes them down with itself.
        SafetyAlertsSetupManager setup = new SafetyAlertsSetupManager(app, engine);
        assertEquals("[TYPE_SPEED_FIXED, TYPE_RED_LIGHT]", alerts(engine));
        setup.destroy();
        assertEquals("[]", alerts(engine));
        // A new setup turns them on again.
        new SafetyAlertsSetupManager(app, engine);
        assertEquals("[TYPE_SPEED_FIXED, TYPE_RED_LIGHT]", alerts(engine));
    }
}
