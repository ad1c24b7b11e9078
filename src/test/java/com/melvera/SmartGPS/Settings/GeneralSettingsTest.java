package com.melvera.SmartGPS.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.R;
import com.melvera.host.Phone;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings → General, opened from the main map as the user opens it: the distance units (the
 * list's dialog, the stock one and, with a car connected, the one registered with the head unit),
 * and the product information, licence agreement and acknowledgements pages.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void theUnitsAreChosenInTheStockDialogAndWithACarInTheHeadUnitsOneAndTakeEffect() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        final Engine engine = EngineManager.getEngineManager().getEngine();
        final View places = main.get().findViewById(R.id.rolodex_yelp);
        final View speedLimit = main.get().findViewById(R.id.speedLimitIndicationWidget);
        assertEquals(Engine.Units.UNITS_IMPERIAL, engine.getUnits());
        assertTrue(unit(places).matches("mi|ft"));
        assertEquals("25 ", Phone.texts(speedLimit));

        // Without a car: the control bar's Settings, General, Units: the stock dialog; Kilometres.
        ActivityController<? extends Activity> settings = settings(main);
        final ListView general = general(settings);
        assertEquals(4, general.getCount()); // the units, product information, licence agreement, acknowledgements
        final AlertDialog stock = units(general, 1);
        assertFalse(MySpinServerSDK.sharedInstance().isRegistered(stock));
        assertEquals("km", units());
        assertEquals(Engine.Units.UNITS_METRIC, engine.getUnits());
        mPhone.close(settings);
        main.restart().resume();
        // The squares' next update, on a thread of their own, gives the new units.
        for (int i = 0; i < 100 && !unit(places).matches("km|m"); i++) {
            mPhone.idle(100);
            Thread.sleep(20);
        }
        assertTrue(unit(places).matches("km|m"));
        assertEquals("40 ", Phone.texts(speedLimit));

        // With a car: Settings as the app opens it, General, Units: the dialog registered with the
        // head unit; Miles.
        main.pause().stop();
        final MySpinServerSDK car = MySpinServerSDK.sharedInstance();
        car.connect();
        try {
            settings = mPhone.open(new Intent(main.get(), SettingsActivity.class));
            final AlertDialog headUnits = units(general(settings), 0);
            assertTrue(car.isRegistered(headUnits));
            assertEquals("mi", units());
            assertEquals(Engine.Units.UNITS_IMPERIAL, engine.getUnits());
            mPhone.close(settings);
        } finally {
            car.disconnect();
        }
    }

    @Test
    public void generalOpensTheProductInformationTheLicenceAgreementAndTheAcknowledgements() throws Exception {
        final ActivityController<? extends Activity> settings = settings(mPhone.launch());
        final ListView general = general(settings);

        final ActivityController<? extends Activity> info = page(settings, general, 1);
        final ListView rows = info.get().findViewById(R.id.productInfoList);
        final StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            final View row = rows.getAdapter().getView(i, null, rows);
            texts.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(": ")
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        assertEquals("Serial number: 3f1c0a5e8b2d7964\nMap area: San Francisco\nMap version code: 1\n"
                + "Base map version: 1\nDetailed map version: 1\nProduct: SmartGPS\nEngine version: 1\n"
                + "User ID: Not registered\nSoftware version: 1.0\n", texts.toString());
        back(info, settings);

        final ActivityController<? extends Activity> eula = page(settings, general, 2);
        assertEquals(eula.get().getString(R.string.ID_HTML_EULA), html(eula.get().findViewById(R.id.eulaWebView)));
        back(eula, settings);

        final ActivityController<? extends Activity> thanks = page(settings, general, 3);
        assertEquals(thanks.get().getString(R.string.ID_HTML_ACKNOWLEDGEMENTS, "1.0"),
                html(thanks.get().findViewById(R.id.acknowledgementsWebView)));
    }

    /** The main map's control bar: its Settings button, and the screen it opens. */
    private ActivityController<? extends Activity> settings(ActivityController<MainActivity> main) throws Exception {
        assertTrue(Phone.button(main.get().findViewById(R.id.handle), R.drawable.adp_controlbar_settings_bton).performClick());
        return next(main);
    }

    /** Settings' General header: the panel's list, which the screen shows in place of the headers. */
    private ListView general(ActivityController<? extends Activity> settings) {
        mPhone.header(settings.get(), R.string.ID_SETTINGS_HEADER_GENERAL);
        final Fragment panel = settings.get().getFragmentManager().getFragments().get(0);
        assertTrue(panel instanceof SettingsActivity.PrefsGeneral);
        return panel.getView().findViewById(android.R.id.list);
    }

    /** Taps the units, and an entry of the dialog that they show. */
    private AlertDialog units(ListView general, int entry) {
        general.performItemClick(null, 0, 0);
        mPhone.idle(0);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mPhone.application.getString(R.string.ID_SETTINGS_PREF_UNITS), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(entry);
        mPhone.idle(0);
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /** The units stored. */
    private String units() {
        return PreferenceManager.getDefaultSharedPreferences(mPhone.application)
                .getString(mPhone.application.getString(R.string.PREF_KEY_UNITS), null);
    }

    /** The unit of the distance that a square shows. */
    private static String unit(View square) {
        final Matcher distance = Pattern.compile("\\d (mi|ft|km|m) ").matcher(Phone.texts(square));
        assertTrue(distance.find());
        return distance.group(1);
    }

    /** Taps a row of General, and the page it opens. */
    private ActivityController<? extends Activity> page(ActivityController<? extends Activity> settings, ListView general,
                                                        int row) throws Exception {
        general.performItemClick(null, row, 0);
        return next(settings);
    }

    /** Closes a page, back to Settings. */
    private void back(ActivityController<? extends Activity> page, ActivityController<? extends Activity> settings) throws Exception {
        mPhone.close(page);
        settings.restart().resume();
    }

    private static String html(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** The screen that a screen opens, opened as Android does, the first stopped beneath it. */
    private ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
        mPhone.idle(1000);
        from.pause().stop();
        final Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull(intent);
        return mPhone.open(intent);
    }
}
