/*
 * Presents the app's settings, either as a list of headers or as a single panel of preferences. On
 * builds older than Honeycomb one instance shows a flat header list, and each header starts a new
 * instance whose ACTION_HEADER_* action picks the panel XML to load and the static setup helpers
 * that wire it; on Honeycomb and later the platform builds the headers and hosts PrefsBase
 * fragments that call the same helpers. The purchases and registration headers open no panel: they
 * go through headerClicked, which checks the registration state and shows dialogs or starts
 * registration activities, and a successful result leads on to the purchases list.
 * Shared-preference listeners keep each list preference's summary equal to its chosen entry, and a
 * MySpinServerSDK connection listener closes or recreates the screen when the connection state
 * flips.
 */
package com.melvera.SmartGPS.Settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.Activity.BasePreferenceActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.POITypeManager;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Registration.CreateAccountActivity;
import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.SmartGPS.Search.SearchHub.IPOISearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchHub;
import com.melvera.SmartGPS.Subscriptions.CategoryListActivity;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.TwoColourListView;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.EML.ChimeGuidanceSound;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.EngineService.SetupCloudMadeUSSTask;
import com.quanotra.SmartEco.Searching.IPOITypeManager;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles user preferences for the application.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SettingsActivity extends BasePreferenceActivity {

    /**
     * Connection state captured in onStart; the connection listener acts only when the current
     * state differs from this value.
     */
    private boolean mIsConnected = false;

    /**
     * Opens settings and immediately shows the "General" panel.
     */
    public static final String ACTION_HEADER_GENERAL = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_GENERAL";

    /**
     * Opens settings and immediately shows the "Navigation and Maps" panel.
     */
    public static final String ACTION_HEADER_NAV_AND_MAPS = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_NAV_AND_MAPS";

    /**
     * Opens settings and immediately shows the "Content" panel.
     */
    public static final String ACTION_HEADER_CONTENT = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_CONTENT";

    /**
     * Opens settings and immediately shows the "My Purchases" panel.
     */
    public static final String ACTION_HEADER_PURCHASES = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_PURCHASES";

    /**
     * Opens settings and immediately shows the "My Registration" panel.
     */
    public static final String ACTION_HEADER_REGISTRATION = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_REGISTRATION";

    /**
     * Opens settings and immediately shows the "My Network" panel.
     */
    public static final String ACTION_HEADER_NETWORK = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_NETWORK";

    /**
     * Opens settings and immediately shows the "Debug" panel.
     */
    public static final String ACTION_HEADER_DEBUG = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_DEBUG";

    /** Debug flag that enables the hidden menu items. */
    private static final String DEBUG_XML_HIDDEN_MENU = "HiddenMenuItems";

    /**
     * Preferences types *should be unique* for each preference on all of the preferences panels,
     * *even if* two or more preferences on separate panels hold the same information.  They
     * have to be unique because all preferences use the same backend data store.
     */

    /** Preference key: "preference_purchases". This must be distinct from R.string.ID_SETTINGS_HEADER_PURCHASES. */
    static final String PREFERENCE_KEY_PURCHASES = "preference_purchases";
    /** Preference key: "preference_registration". This must be distinct from R.string.ID_SETTINGS_HEADER_REGISTRATION. */
    static final String PREFERENCE_KEY_REGISTRATION = "preference_registration";
    /** Preference key: "preference_general". This must be distinct from R.string.ID_SETTINGS_HEADER_GENERAL. */
    static final String PREFERENCE_KEY_GENERAL = "preference_general";
    /** Preference key: "preference_nav_and_maps". This must be distinct from R.string.ID_SETTINGS_HEADER_NAV_AND_MAPS. */
    static final String PREFERENCE_KEY_NAV_AND_MAPS = "preference_nav_and_maps";
    /** Preference key: "preference_debug". This must be distinct from R.string.ID_SETTINGS_HEADER_DEBUG. */
    static final String PREFERENCE_KEY_DEBUG = "preference_debug";
    /** Preference key: "preference_content". This must be distinct from R.string.ID_SETTINGS_HEADER_CONTENT. */
    static final String PREFERENCE_KEY_CONTENT = "preference_content";
    /** Preference key: "preference_network". This must be distinct from R.string.ID_SETTINGS_HEADER_NETWORK. */
    static final String PREFERENCE_KEY_NETWORK = "preference_network";
    /** Preference key: "preference_general_productinfo". This must be distinct from R.string.ID_SETTINGS_PREF_PRODUCTINFO. */
    static final String PREFERENCE_KEY_GENERAL_PRODUCTINFO = "preference_general_productinfo";
    /** Preference key: "preference_general_eula". This must be distinct from R.string.ID_SETTINGS_PREF_EULA. */
    static final String PREFERENCE_KEY_GENERAL_EULA = "preference_general_eula";
    /** Preference key: "preference_general_acknowledgements". This must be distinct from R.string.ID_SETTINGS_PREF_ACKNOWLEDGEMENTS. */
    static final String PREFERENCE_KEY_GENERAL_ACKNOWLEDGEMENTS = "preference_general_acknowledgements";
    /** Preference key: "preference_purchased_jlr_incontrol" */
    public static final String PREFERENCE_KEY_PURCHASED_JLRINCONTROL = "preference_purchased_jlr_incontrol";
    /** Preference key: "SafetyAlertsCategory" */
    public static final String PREFERENCE_CONTENT_SAFETY_ALERTS_CATEGORY = "SafetyAlertsCategory";
    /** Preference key: "PhantomAlertsCategory" */
    public static final String PREFERENCE_CONTENT_PHANTOM_ALERTS_CATEGORY = "PhantomAlertsCategory";
    /** Preference key: "POIVisibilityCategory" */
    public static final String PREFERENCE_CONTENT_POI_VISIBILITY_CATEGORY = "POIVisibilityCategory";
    /** Preference key: "TYPE_SPEED_TRAP" */
    public static final String PREFERENCE_CONTENT_ALERTS_SPEED_TRAP = "TYPE_SPEED_TRAP";
    /** Preference key: "TYPE_SCHOOL_ZONE" */
    public static final String PREFERENCE_CONTENT_ALERTS_SCHOOL_ZONE = "TYPE_SCHOOL_ZONE";
    /** Preference key prefix: "POIVisibility." */
    public static final String PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX = "POIVisibility.";
    /** Preference key: "POIVisibility.ShowBubblesOnMap" */
    public static final String PREFERENCE_CONTENT_SHOW_BUBBLES_ON_MAP = "POIVisibility.ShowBubblesOnMap";
    /** Preference key: "POIVisibility.ShowDeals" */
    public static final String PREFERENCE_CONTENT_SHOW_DEALS = "POIVisibility.ShowDeals";

    /**
     * Request code used when starting the registration activities.
     */
    private static final int REGISTRATION_REQUEST_CODE = 1;

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog. DIALOG_SELECT_REGISTRATION
     * is also shown from the static share-route listener and from headerClicked when the user is
     * not registered.
     */
    private static final int DIALOG_ALREADY_REGISTERED = 1;
    private static final int DIALOG_SELECT_REGISTRATION = 2;

    /**
     * Builds one of the two registration dialogs; any other id produces an AlertDialog with
     * nothing set on it. Each dialog is registered with MySpinServerSDK before it is returned. If
     * that registration throws, the exception is printed and the dialog is still returned, so it
     * shows either way.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (id == DIALOG_ALREADY_REGISTERED) {
            String magellanId = ((MainApplication)getApplication()).getStoreInstance().getMagellanId();
            // The template's "%s" is swapped with a plain text replace rather than String.format,
            // so every occurrence is replaced and no other format codes are interpreted.
            String message = getResources().getString(R.string.ID_USE_ACCOUNT_REREGISTER_DIALOG_MESSAGE).replace("%s", magellanId);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
            // Only the positive button leads anywhere: it chains into the selection dialog. Cancel
            // has no listener and just dismisses.
            builder.setPositiveButton(R.string.ID_USE_ACCOUNT_REREGISTER_DIALOG_BUTTON_REGISTER,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chained dialog is the same one shown to unregistered users, so
                        // re-registering follows the same path as a first registration.
                        showDialog(DIALOG_SELECT_REGISTRATION);
                    }
                });
        }
        else if (id == DIALOG_SELECT_REGISTRATION){
            // The choice is given as a plain item list with a title, so picking an item both
            // dismisses the dialog and fires the listener below.
            builder.setTitle(R.string.ID_REGISTRATION_MENU_TITLE);
            builder.setItems(getResources().getStringArray(R.array.ID_REGISTRATION_MENU_ITEMS), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 opens UseAccountActivity and every other index opens
                    // CreateAccountActivity, so the order of ID_REGISTRATION_MENU_ITEMS must match
                    // this. Both start with REGISTRATION_REQUEST_CODE so that onActivityResult
                    // handles either outcome the same way.
                    if(which==0) {
                        startActivityForResult(new Intent(SettingsActivity.this, UseAccountActivity.class), REGISTRATION_REQUEST_CODE);
                    } else {
                        startActivityForResult(new Intent(SettingsActivity.this, CreateAccountActivity.class), REGISTRATION_REQUEST_CODE);
                    }
                }
            });
        }
        // Whichever branch ran, the dialog is created from the shared builder here, so both
        // dialogs go through the registration step below.
        AlertDialog dialog = builder.create();
        try {
            MySpinServerSDK.sharedInstance().registerDialog(dialog);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Id returned by ControlBar.addAction in onCreate; the connection listener uses it to find and
     * click the close button in code.
     */
    private int mCloseBtnId;
    /**
     * Get notified whenever the connection state changes.
     */
    private final MySpinServerSDK.ConnectionStateListener mConnectionStateListener = new MySpinServerSDK.ConnectionStateListener() {
        // The listener reads the current state from the SDK instead of the callback argument. When
        // a connection appears, it clicks the close button so the screen leaves by the same path
        // as a user tap. When the connection drops, it sets the orientation to follow the sensor
        // and recreates the activity.
        @Override
        public void onConnectionStateChanged(boolean connected) {
            if(mIsConnected != MySpinServerSDK.sharedInstance().isConnected()) {
                if (MySpinServerSDK.sharedInstance().isConnected()) {
                    ControlBar cb = (ControlBar) findViewById(R.id.topControlBar);
                    cb.findViewById(mCloseBtnId).performClick();
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    recreate();
                }
            }
        }
    };

    /**
     * Chooses what to show from the intent action. Example: ACTION_HEADER_NETWORK loads
     * preferences_network and titles the bar with the network header. A null action or
     * ACTION_HEADER_REGISTRATION skips to the header branch, which loads the legacy header list
     * only before Honeycomb; on later builds the headers come from onBuildHeaders instead. An
     * unknown action on Honeycomb or later loads nothing here. The title stays ID_SETTINGS unless
     * a panel branch replaces it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewCycler.setActivity(this);

        final String action = getIntent().getAction();
        int titleStringId = R.string.ID_SETTINGS;

        // The registration action is kept out of the panel branch on purpose: it shows no panel of
        // its own and is handled after the panels are set up.
        if (action != null && action.equals(ACTION_HEADER_REGISTRATION) == false) {
            // Load the panel selected by the action.
            if (action.equals(ACTION_HEADER_GENERAL)) {
                addPreferencesFromResource(R.xml.preferences_general);
                titleStringId = R.string.ID_SETTINGS_HEADER_GENERAL;

                // The key is read from resources, and setupGeneralSettings casts the result to
                // ListPreference, so preferences_general must declare the units key as a list
                // preference.
                final Preference settingsUnitsPref = findPreference(getText(R.string.PREF_KEY_UNITS));

                setupGeneralSettings(this, settingsUnitsPref);
            }

            else if (action.equals(ACTION_HEADER_NAV_AND_MAPS)) {
                addPreferencesFromResource(R.xml.preferences_nav_and_maps);
                titleStringId = R.string.ID_SETTINGS_HEADER_NAV_AND_MAPS;

                // These keys must be declared in preferences_nav_and_maps; the orientation and
                // chime preferences are cast to ListPreference in setupNavMapSettings.
                final Preference orientationListPref = findPreference(getText(R.string.PREF_KEY_MAP_ORIENTATION));
                final Preference chimeGuidanceSoundPref = findPreference(getText(R.string.PREF_KEY_CHIME_GUIDANCE_SOUND));
                Preference shareRouteCheckBoxPref = findPreference(getText(R.string.PREF_KEY_SHARE_ROUTE));
                Preference autoAcceptCheckBoxPref = findPreference(getText(R.string.PREF_KEY_SHARE_ROUTE_AUTO_ACCEPT));

                // Passing this activity lets the share-route listener call showDialog, which lands
                // in this class's onCreateDialog.
                setupNavMapSettings(this, orientationListPref, chimeGuidanceSoundPref, shareRouteCheckBoxPref, autoAcceptCheckBoxPref);
            }

            else if (action.equals(ACTION_HEADER_CONTENT)) {
                // The category keys looked up below must be declared in preferences_content for
                // their setup to run.
                addPreferencesFromResource(R.xml.preferences_content);

                // The Safety Alert and Phantom Category Preferences will have a dependency on
                // whether the appropriate In-App feature is purchased.
                final PreferenceCategory safetyAlertsCategoryPref = (PreferenceCategory)findPreference(PREFERENCE_CONTENT_SAFETY_ALERTS_CATEGORY);
                // A missing category gives null here, and both alert helpers then do nothing.
                setupSafetyAlertsPreferences(safetyAlertsCategoryPref, this);
                final PreferenceCategory phantomAlertsCategoryPref = (PreferenceCategory)findPreference(PREFERENCE_CONTENT_PHANTOM_ALERTS_CATEGORY);
                setupPhantomAlertsPreferences(phantomAlertsCategoryPref, this);

                // Fill the Category Visibility Preference category dynamically based on the categories provided by search.
                final PreferenceCategory poiVisibilityCategoryPref = (PreferenceCategory) findPreference(PREFERENCE_CONTENT_POI_VISIBILITY_CATEGORY);
                // The POI checkboxes are added later, when the search results arrive, so this
                // panel is shown first and grows afterwards.
                loadPoiVisibilityPreferences(poiVisibilityCategoryPref, this);

                titleStringId = R.string.ID_SETTINGS_HEADER_CONTENT;

                final Preference gasPricesPref = findPreference(getText(R.string.PREF_KEY_GAS_PRICES));

                // Only the gas prices list summary is set here; the other content preferences keep
                // whatever the XML gives them.
                setupContentSettings(this, gasPricesPref);
            }

            else if (action.equals(ACTION_HEADER_NETWORK)) {
                addPreferencesFromResource(R.xml.preferences_network);
                titleStringId = R.string.ID_SETTINGS_HEADER_NETWORK;

                // All four are cast to ListPreference in setupNetworkSettings, so
                // preferences_network must declare them as list preferences.
                final Preference trafficPref = findPreference(getText(R.string.PREF_KEY_TRAFFICUPDATES));
                final Preference safetyAlertUpdatesPref = findPreference(getText(R.string.PREF_KEY_SAFETY_ALERT_UPDATES));
                final Preference squareUpdatesPref = findPreference(getText(R.string.PREF_KEY_SQUAREUPDATES));
                final Preference mapsafeWifiOnlyPref = findPreference(getText(R.string.PREF_KEY_MAPSAFE_WIFIONLY));

                setupNetworkSettings(this, trafficPref, safetyAlertUpdatesPref, squareUpdatesPref, mapsafeWifiOnlyPref);
            }

            else if (action.equals(ACTION_HEADER_DEBUG)) {
                titleStringId = R.string.ID_SETTINGS_HEADER_DEBUG;

                // The hidden menu debug flag selects which debug panel is loaded.
                boolean enableHiddenMenu = com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters.getInstance().isAppDebugFlagSet(
                        DEBUG_XML_HIDDEN_MENU);

                // The debug flag picks the XML. Both files must define the simulation controls key
                // as a CheckBoxPreference, but the view cycler preference is only touched when the
                // hidden menu is enabled.
                if(enableHiddenMenu) {
                    addPreferencesFromResource(R.xml.preferences_hiddenmenu);
                } else {
                    addPreferencesFromResource(R.xml.preferences_debug);
                }

                final Preference simulationControlsPreference = findPreference(getText(R.string.PREF_KEY_SIMULATION_CONTROLS));
                final Preference startViewCyclerPreference = findPreference(getText(R.string.PREF_KEY_START_VIEWCYCLER));
                // The same flag is passed on so setupDebugSettings wires the view cycler click
                // only for the hidden menu layout.
                setupDebugSettings(this, simulationControlsPreference, startViewCyclerPreference, enableHiddenMenu);

            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // We're dealing with a gingerbread build so we'll
                // go to the default headers screen.

                addPreferencesFromResource(R.xml.preference_headers_legacy);
            }
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preference_headers_legacy);

            // Make each header preference open its own panel.
            setupListenerForPreference(PREFERENCE_KEY_PURCHASES, R.string.ID_SETTINGS_HEADER_PURCHASES);
            // Each key must be declared in preference_headers_legacy, since the click listener is
            // set on the preference found under it. The title id is used only as the switch value
            // in headerClicked, so each must match one of its cases.
            setupListenerForPreference(PREFERENCE_KEY_REGISTRATION, R.string.ID_SETTINGS_HEADER_REGISTRATION);
            setupListenerForPreference(PREFERENCE_KEY_GENERAL, R.string.ID_SETTINGS_HEADER_GENERAL);
            setupListenerForPreference(PREFERENCE_KEY_NAV_AND_MAPS, R.string.ID_SETTINGS_HEADER_NAV_AND_MAPS);
            setupListenerForPreference(PREFERENCE_KEY_CONTENT, R.string.ID_SETTINGS_HEADER_CONTENT);
            setupListenerForPreference(PREFERENCE_KEY_NETWORK, R.string.ID_SETTINGS_HEADER_NETWORK);
            setupListenerForPreference(PREFERENCE_KEY_DEBUG, R.string.ID_SETTINGS_HEADER_DEBUG);
        }


        // The registration header runs directly, after any header list has been loaded, so the
        // registration dialogs open over the settings screen at once.
        if (action != null && action.equals(ACTION_HEADER_REGISTRATION) == true) {
            headerClicked(R.string.ID_SETTINGS_HEADER_REGISTRATION);
        }

        //add ControlBar props
        ControlBar cb = (ControlBar) findViewById(R.id.topControlBar);
        // topControlBar is present because onContentChanged inflates it into the content view; the
        // title is the default or the one picked by the panel branch.
        cb.setTitle(getString(titleStringId));
        // The returned id is kept so the connection listener can click this same button.
        mCloseBtnId = cb.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
    }

    /**
     * Rewraps whatever content the platform set: its view goes into a RelativeLayout between the
     * top and bottom control bars, and the plain list is swapped for a TwoColourListView. It runs
     * each time the content view changes. The layouts inflated here must define topControlBar and
     * bottomControlBar, because the layout rules and onCreate look them up by id.
     */
    @Override
    public void onContentChanged() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout relativeLayout = new RelativeLayout(this);
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        // Only the first child is kept, so the content view must have a single root before it is
        // rewrapped.
        View content = viewGroup.getChildAt(0);
        viewGroup.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT);
        // These rules name views inflated a few lines later; RelativeLayout resolves sibling ids
        // at layout time, so that order works.
        params.addRule(RelativeLayout.BELOW, R.id.topControlBar);
        params.addRule(RelativeLayout.ABOVE, R.id.bottomControlBar);

        relativeLayout.addView(content, params);
        viewGroup.addView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                          ViewGroup.LayoutParams.MATCH_PARENT));
        // The control bars are added here so the list keeps its full size.
        inflater.inflate(R.layout.view_controlbar_top, relativeLayout);
        inflater.inflate(R.layout.view_controlbar_bottom, relativeLayout);

        // Replace the ListView with a two-colour list view.
        View oldListView = findViewById(android.R.id.list);
        // The list is replaced inside its own parent, so its position and layout parameters in the
        // platform layout stay the same.
        ViewGroup parent = (ViewGroup) oldListView.getParent();
        TwoColourListView twoColourListView = new TwoColourListView(this);
        twoColourListView.enableHeaders(true);
        //The ID must be this.  Check the SDK docs for ListActivity.
        twoColourListView.setId(android.R.id.list);
        parent.removeView(oldListView);
        parent.addView(twoColourListView, oldListView.getLayoutParams());
        // The base call runs last so the list activity binds to the replacement view found under
        // android.R.id.list rather than to the removed one.
        super.onContentChanged();
    }

    /**
     * Looks the key up in the current preference screen and routes its clicks to headerClicked
     * with the given title id. Returning true consumes the click, so no default handling follows.
     */
    private void setupListenerForPreference(CharSequence key, final int titleStringId) {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference p = preferenceScreen.findPreference(key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                headerClicked(titleStringId);
                return true;
            }
        });
    }

    /**
     * The connection state is read before the listener is registered, so the first callback
     * compares against the state at start. Any MySpinException is printed and the preference
     * listener is still registered.
     */
    @Override
    public void onStart() {
        try {
            mIsConnected = MySpinServerSDK.sharedInstance().isConnected();
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(mConnectionStateListener);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
        super.onStart();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onStop, so summaries update only while the screen is
        // started. The listener is kept in a final field because SharedPreferences holds
        // registered listeners only weakly.
        sharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Tears down in the reverse order of onStart: the preference listener first, then the
     * connection listener after super.onStop.
     */
    @Override
    public void onStop() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        super.onStop();
        try {
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(mConnectionStateListener);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called with any Context. Each setDefaultValues call with readAgain true rereads the
     * XML and writes defaults only for keys not yet stored, so values the user has set are kept.
     * The debug and hidden menu XMLs are not included. The POI options are seeded separately
     * because their checkboxes are not declared in the XML.
     */
    public static void setupDefaultPreferences(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences_general, true);
        PreferenceManager.setDefaultValues(context, R.xml.preferences_nav_and_maps, true);
        PreferenceManager.setDefaultValues(context, R.xml.preferences_content, true);
        PreferenceManager.setDefaultValues(context, R.xml.preferences_network, true);

        // Set POI preferences.  Right now only allowing on-off for main categories.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The parking key is the marker for seeding. On a fresh install it is absent, so all six
        // main options are written as true. Once it exists, later calls write nothing, and the
        // user's choices for all six survive.
        if (!sharedPreferences.contains(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + POIIconType.POIIconType_PARKING))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (String key : PREFERENCE_CONTENT_POI_MAIN_OPTIONS)
                editor.putBoolean(key, true);
            // commit writes at once, so the defaults are stored before this method returns.
            editor.commit();
        }
    }

    /**
     * Runs for every change to the default shared preferences and refreshes the summary of the
     * matching ListPreference on the current screen. findPreference returns null for keys not on
     * this screen, and instanceof on null is false, so those changes are skipped.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference pref = findPreference(key);

            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }

        }
    };

    // List of the POI options provided in settings.
    private static final List<String> PREFERENCE_CONTENT_POI_MAIN_OPTIONS = new LinkedList<String>();
    static {
        // Filled in a static block; these six keys are the only POI options seeded by
        // setupDefaultPreferences, each as the visibility prefix plus an icon type.
        PREFERENCE_CONTENT_POI_MAIN_OPTIONS.add(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + POIIconType.POIIconType_PARKING);
        PREFERENCE_CONTENT_POI_MAIN_OPTIONS.add(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + POIIconType.POIIconType_PETROL_STATION);
        PREFERENCE_CONTENT_POI_MAIN_OPTIONS.add(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + POIIconType.POIIconType_COFFEE_SHOP);
        PREFERENCE_CONTENT_POI_MAIN_OPTIONS.add(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + POIIconType.POIIconType_RESTAURANT);
        PREFERENCE_CONTENT_POI_MAIN_OPTIONS.add(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + POIIconType.POIIconType_SHOP);
        PREFERENCE_CONTENT_POI_MAIN_OPTIONS.add(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + POIIconType.POIIconType_AIRPORT);
    }

    /**
     * Maps a stored string to the enum by exact, case-sensitive match. Any other value falls
     * through to cgsVoice. Example: "cgsBeeps" gives cgsBeeps, while "Beeps" or "cgsVoice" gives
     * cgsVoice.
     */
    public static ChimeGuidanceSound getChimeGuidanceSoundPreference(String pref) {
        if (pref.equals("cgsNone"))
            return ChimeGuidanceSound.cgsNone;

        if (pref.equals("cgsBells"))
            return ChimeGuidanceSound.cgsBells;

        if (pref.equals("cgsChimes"))
            return ChimeGuidanceSound.cgsChimes;

        if (pref.equals("cgsBeeps"))
            return ChimeGuidanceSound.cgsBeeps;

        return ChimeGuidanceSound.cgsVoice;
    }

    /**
     * Sets the units summary. Before Honeycomb it also routes the three info items through
     * headerClicked; on later builds PrefsGeneral.onPreferenceTreeClick handles those same keys.
     */
    protected void setupGeneralSettings(Context context, Preference settingsUnitsPref) {
        setListPreferenceSummary((ListPreference) settingsUnitsPref);

        // Create the preferences listeners for launching header activities.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setupListenerForPreference(PREFERENCE_KEY_GENERAL_PRODUCTINFO, R.string.ID_SETTINGS_PREF_PRODUCTINFO);
            setupListenerForPreference(PREFERENCE_KEY_GENERAL_EULA, R.string.ID_SETTINGS_PREF_EULA);
            setupListenerForPreference(PREFERENCE_KEY_GENERAL_ACKNOWLEDGEMENTS, R.string.ID_SETTINGS_PREF_ACKNOWLEDGEMENTS);
        }
    }

    /**
     * Static so the activity path and PrefsNavAndMaps share one setup. Both list summaries are set
     * from their current entries, and changes to the share-route checkbox are gated on
     * registration.
     */
    protected static void setupNavMapSettings(final Activity activity, Preference orientationListPref, Preference chimeGuidanceSoundPref, Preference shareRouteCheckBoxPref, Preference autoAcceptCheckBoxPref) {
        setListPreferenceSummary((ListPreference) orientationListPref);
        setListPreferenceSummary((ListPreference) chimeGuidanceSoundPref);

        shareRouteCheckBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false from a change listener stops the new value from being stored.
                // Example: an unregistered user ticks the box, the selection dialog opens, and the
                // box stays unticked.
                boolean ret = true;
                StoreInstance storeInstance = ((MainApplication)activity.getApplication()).getStoreInstance();
                if (!storeInstance.isRegistered()) {
                    // In the fragment path the activity is the hosting SettingsActivity, so this
                    // dialog id still reaches onCreateDialog.
                    activity.showDialog(SettingsActivity.DIALOG_SELECT_REGISTRATION);
                    ret = false;
                }
                return ret;
            }
        });
    }

    /**
     * Only the gas prices list needs setup; the context argument is not read.
     */
    protected static void setupContentSettings(Context context, Preference gasPricesPref) {
        setListPreferenceSummary((ListPreference) gasPricesPref);
    }

    /**
     * Sets the four list summaries and then applies the licence rules. The activity is typed as
     * SettingsActivity, so the fragment path casts its host.
     */
    protected static void setupNetworkSettings(SettingsActivity activity, Preference trafficPref, Preference phantomALERTpref, Preference squareUpdatesPref, Preference mapsafeWifiOnly) {
        setListPreferenceSummary((ListPreference) trafficPref);
        setListPreferenceSummary((ListPreference) phantomALERTpref);
        setListPreferenceSummary((ListPreference) squareUpdatesPref);
        setListPreferenceSummary((ListPreference) mapsafeWifiOnly);

        // Disable the traffic update setting unless the navigation feature is
        // licensed or the JLR InControl feature is available.
        StoreInstance storeInstance = ((MainApplication) activity.getApplication()).getStoreInstance();
        // The traffic setting is disabled only when both checks fail. Example: not licensed for
        // navigation and the SkuSpecific feature check returns false, so it is disabled; if either
        // check passes, it keeps its state from the XML.
        if ( (storeInstance.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST) == false)
            && SkuSpecific.isJLRInControlFeatureAvailable(storeInstance) == false )
            trafficPref.setEnabled(false);

        //  Always enable Square updates.
        squareUpdatesPref.setEnabled(true);
    }

    /**
     * The simulation checkbox broadcasts a show or hide intent on each change and returns true, so
     * the new value is stored. The view cycler item is wired only for the hidden menu layout.
     */
    protected static void setupDebugSettings(final Context context, Preference simulationControlsPref,
                                             Preference viewcyclerPref, boolean enableHiddenMenu) {

        CheckBoxPreference simulationControlsCheckBox = (CheckBoxPreference) simulationControlsPref;

        simulationControlsCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is compared as a string, so a Boolean true and the string "true" both
                // send SHOW_VIEW, and anything else sends HIDE_VIEW.
                if(newValue.toString().equals("true")) {
                    Intent intent = new Intent("com.melvera.SmartGPS.Util.SimulationControlsManager.SHOW_VIEW");
                    context.sendBroadcast(intent);
                }
                else {
                    Intent intent = new Intent("com.melvera.SmartGPS.Util.SimulationControlsManager.HIDE_VIEW");
                    context.sendBroadcast(intent);
                }
                return true;
            }
        });

        //ViewCycler on/off switch available in Debug settings and only for hidden menu version
        if(enableHiddenMenu) {
            // The click starts the view cycler and returns true, so the click counts as handled.
            viewcyclerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ViewCycler.start(context);
                    return true;
                }
            });
        }
    }

    /**
     * Enables the preferences of the given category only if a navigation feature product is licensed.
     */
    public static void setupSafetyAlertsPreferences(PreferenceCategory targetCategory, Activity activity) {
        // Does nothing when the category is null. isPurchased becomes true at the first product in
        // the navigation list that is found and licensed, and the loop stops there. Every child of
        // the category is then enabled or disabled together. Example: with three ids where the
        // second is licensed, the loop stops at the second and all children are enabled. An empty
        // id array leaves them all disabled.
        if (targetCategory != null) {
            String[] idList = ((MainApplication) activity.getApplication()).getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST);
            boolean isPurchased = false;

            for (String id : idList) {
                StoreProduct product = ((MainApplication) activity.getApplication()).getStoreInstance().findProduct(id);
                if((product != null) && (product.getLicenseState() == StoreProduct.LicenseState.lsLicensed))
                {
                    isPurchased = true;
                    break;
                }
            }

            for (int preferenceIndex = 0; preferenceIndex < targetCategory.getPreferenceCount(); ++preferenceIndex) {
                Preference currentPreference = targetCategory.getPreference(preferenceIndex);
                currentPreference.setEnabled(isPurchased);
            }
        }
    }

    /**
     * The same rule as setupSafetyAlertsPreferences, applied against the phantom alert product
     * list: any one licensed product enables every child of the category, and none disables them
     * all.
     */
    public static void setupPhantomAlertsPreferences(PreferenceCategory targetCategory, Activity activity) {
        if (targetCategory != null) {
            String[] idList = ((MainApplication) activity.getApplication()).getResources().getStringArray(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST);
            boolean isPurchased = false;

            for (String id : idList) {
                StoreProduct product = ((MainApplication) activity.getApplication()).getStoreInstance().findProduct(id);
                if((product != null) && (product.getLicenseState() == StoreProduct.LicenseState.lsLicensed))
                {
                    isPurchased = true;
                    break;
                }
            }

            for (int preferenceIndex = 0; preferenceIndex < targetCategory.getPreferenceCount(); ++preferenceIndex) {
                Preference currentPreference = targetCategory.getPreference(preferenceIndex);
                currentPreference.setEnabled(isPurchased);
            }
        }
    }

    /**
     * Opens a POI search connection, subscribes a listener and turns on category searches, so the
     * checkboxes are built later from the results rather than here. Each final result becomes a
     * CheckBoxPreference keyed as the visibility prefix plus its icon type name, so its checkbox
     * reads the value stored under that key. Results are added in the order from
     * getPoiResultListSorting.
     */
    public static void loadPoiVisibilityPreferences(final PreferenceCategory targetCategory, final Activity activity) {
        // First connect to the search engine and add whatever categories we wish from the search
        final SearchHub searchHub = SearchHub.getSharedInstance();
        final SearchConnection searchConnection = searchHub.createPOIConnection(EngineManager.getEngineManager().getEngine());
        searchConnection.openConnection();
        final IPOISearchConnection poiSearchConnection = searchConnection.getPOISearchConnection();


        SearchConnection.ISearchResultListener resultListener =
            new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress searchProgress,
                                       float searchPercentComplete,
                                       SearchResultList searchResults) {
                // Only handle the results once the search is no longer continuing.
                if (searchProgress != SearchProgress.SearchProgressContinuing) {
                    // Reached only for a final or stopped progress state, so a partial list of
                    // categories is never added.
                    final POITypeManager ptm = ((MainApplication)activity.getApplication()).getPoiTypeManager();
                    // The indices are a sorted permutation; null means there were no results, and
                    // then nothing is added.
                    Integer[] indices = getPoiResultListSorting(ptm, searchResults);
                    if (indices != null) {
                        String name;
                        for(Integer i : indices) {
                            SearchResult result = searchResults.getResultItem(i);
                            // The try and finally release each result even if the type or name
                            // lookup throws.
                            try {
                                name = ptm.getPOIIconType(result.getPOITypeIDs()).name();
                                String title = ptm.getName(result.getPOITypeIDs());
                                CheckBoxPreference newCategory = new CheckBoxPreference(activity);
                                newCategory.setTitle(title);
                                // Built from the same prefix as the keys seeded in
                                // setupDefaultPreferences, so these checkboxes share storage with
                                // the seeded options.
                                newCategory.setKey(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + name);
                                targetCategory.addPreference(newCategory);
                            } finally {
                                result.release();
                            }
                        }
                        if (searchProgress != SearchProgress.SearchProgressContinuing) {
                            // The connection is closed once the categories have been added.
                            searchConnection.closeConnection();
                        }
                    }
                }
            }
        };

        // The listener is subscribed before category searches are enabled, so it is in place when
        // results start arriving.
        poiSearchConnection.subscribeToCategoryResults(resultListener);
        poiSearchConnection.setCategorySearchesEnabled(true);
    }

    /**
     * Returns result indices in display order rather than a reordered list, and returns null when
     * the list is null or empty. Results are ordered by ascending sort key, with ties broken by
     * locale-aware name comparison. Example: sort keys [5,2,5] with names
     * ["Shop","Airport","Coffee"] give [1,2,0]. Index 1 has the lowest key, and indices 0 and 2
     * tie, so "Coffee" puts 2 before 0.
     */
    public static Integer[] getPoiResultListSorting(final IPOITypeManager typeManager, final ISearchResultList inputList) {
        int numberOfResults = ((inputList == null) ? 0 : inputList.getResultCount());
        Integer[] sortedIndex = null;

        if (numberOfResults != 0) {
            sortedIndex = new Integer[numberOfResults];

            for (int i = 0; i < numberOfResults; i++) {
                sortedIndex[i] = i;
            }

            Arrays.sort(sortedIndex, new Comparator<Integer>() {

                @Override
                public int compare(Integer idx1, Integer idx2) {
                    // Each comparison fetches both items afresh and releases them in the finally
                    // block, so no item is held across comparisons.
                    final ISearchResult a = inputList.getResultItem(idx1);
                    final ISearchResult b = inputList.getResultItem(idx2);
                    int rtn = 0;

                    try {
                        List<Integer> typeIdsA = a.getPOITypeIDs();
                        List<Integer> typeIdsB = b.getPOITypeIDs();

                        int sortKeyA = typeManager.getSortKey(typeIdsA);
                        int sortKeyB = typeManager.getSortKey(typeIdsB);

                        if (sortKeyA != sortKeyB) {
                            // A negative result puts A first, so smaller sort keys come earlier.
                            rtn = (sortKeyA - sortKeyB);
                        }
                        else {
                            String nameA = typeManager.getName(typeIdsA);
                            String nameB = typeManager.getName(typeIdsB);
                            // Collator.getInstance uses the default locale, so the order among
                            // names with equal keys follows the device language.
                            Collator myCollator = Collator.getInstance();

                            rtn = myCollator.compare(nameA, nameB);
                        }
                    }
                    finally {
                        a.release();
                        b.release();
                    }

                    return rtn;
                }
            });
        }

        return sortedIndex;
    }


    /**
     * getEntry gives the label shown for the stored value, so the summary shows what the user
     * picked rather than the raw value.
     */
    protected static void setListPreferenceSummary(ListPreference listPreference) {
        listPreference.setSummary(listPreference.getEntry());
    }

    /**
     * Sets the given text as the summary, with no lookup.
     */
    protected static void setPreferenceSummary(Preference pref, String strPref) {
        pref.setSummary(strPref);
    }

    /**
     * Switches on the title id. Purchases and registration depend on the registration state. The
     * panel headers start a new SettingsActivity with the matching action, and the three info
     * items start their own activities. An id that matches no case does nothing.
     */
    private void headerClicked(final int titleStringId)
    {
        // headerClicked() is called from setupListenerForPreference() for each preference on
        // the main settings panel.  Each preference represents a separate panel.

        // Preference must be unique everywhere, i.e. it can't also be a title.

        boolean isRegistered = ((MainApplication) getApplication()).getStoreInstance().isRegistered();

        switch(titleStringId) {
            // Unregistered users get the selection dialog instead of the purchases list; after a
            // successful registration, onActivityResult opens the list anyway.
            case R.string.ID_SETTINGS_HEADER_PURCHASES:
                // Unregistered users are asked to register first.
                if (isRegistered) {
                    startActivity(new Intent(this, CategoryListActivity.class));
                }
                else {
                    showDialog(DIALOG_SELECT_REGISTRATION);
                }
                break;
            // The two registration dialogs meet at the selection dialog, so both cases reach the
            // same registration activities.
            case R.string.ID_SETTINGS_HEADER_REGISTRATION:
                // Registered users are asked whether they want to register again.
                if (isRegistered)
                    showDialog(DIALOG_ALREADY_REGISTERED);
                else
                    showDialog(DIALOG_SELECT_REGISTRATION);
                break;
            // Each panel opens in a new activity, so Back returns to the header list.
            case R.string.ID_SETTINGS_HEADER_GENERAL:
                startActivity(new Intent(this, SettingsActivity.class).setAction(ACTION_HEADER_GENERAL));
                break;
            case R.string.ID_SETTINGS_HEADER_NAV_AND_MAPS:
                startActivity(new Intent(this, SettingsActivity.class).setAction(ACTION_HEADER_NAV_AND_MAPS));
                break;
            case R.string.ID_SETTINGS_HEADER_CONTENT:
                startActivity(new Intent(this, SettingsActivity.class).setAction(ACTION_HEADER_CONTENT));
                break;
            case R.string.ID_SETTINGS_HEADER_NETWORK:
                startActivity(new Intent(this, SettingsActivity.class).setAction(ACTION_HEADER_NETWORK));
                break;
            case R.string.ID_SETTINGS_HEADER_DEBUG:
                startActivity(new Intent(this, SettingsActivity.class).setAction(ACTION_HEADER_DEBUG));
                break;
            // These three info cases are reached before Honeycomb; on later builds PrefsGeneral
            // starts the same activities itself.
            case R.string.ID_SETTINGS_PREF_PRODUCTINFO:
                startActivity(new Intent(this, ProductInfoActivity.class));
                break;
            case R.string.ID_SETTINGS_PREF_EULA:
                startActivity(new Intent(this, EULAActivity.class));
                break;
            case R.string.ID_SETTINGS_PREF_ACKNOWLEDGEMENTS:
                startActivity(new Intent(this, AcknowledgementsActivity.class));
                break;
        }
    }

    /**
     * used only for Honeycomb+
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Headers declared with a fragment open as PrefsBase panels; the others reach
        // onHeaderClick without one.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    public void onHeaderClick(PreferenceActivity.Header header, int position) {
        // A header without a fragment is routed by its title resource, so its title in
        // preference_headers must match a case in headerClicked. Example: a fragment-less header
        // titled with the purchases header id opens CategoryListActivity for a registered user.
        if (header.fragment == null) {
            headerClicked(header.titleRes);
        }
        else {
            super.onHeaderClick(header, position);
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Only a registration that returns RESULT_OK does anything: it runs the setup task with
        // the base context and opens the purchases list. A cancelled registration leaves the
        // screen as it was.
        if (requestCode == REGISTRATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                new SetupCloudMadeUSSTask(getBaseContext()).execute();
                startActivity(new Intent(this, CategoryListActivity.class));
            }
        }
    }

    /**
     * Validate that the fragment that the Android system gave us to launch is
     * for us to launch.
     *
     * @param fragmentName The name of the fragment the Android system wants to launch.
     *
     * @return True only for the settings panels of this class.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A null name is rejected before any class lookup.
        if (fragmentName == null) {
            return false;
        }
        try {
            // The class is loaded without initializing it, and only PrefsBase subclasses pass.
            // Example: the nested PrefsGeneral class name returns true, while an unknown name
            // throws ClassNotFoundException and returns false.
            return PrefsBase.class.isAssignableFrom(Class.forName(fragmentName, false, getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Base class for the Honeycomb+ (i.e. preference panel) preference fragments.
     * This class exists so the various panels can share the same implementation of
     * onStart(), onSharedPreferenceChanged(), etc.
     */
    public static abstract class PrefsBase extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        /**
         * Title id set by resourceInit and shown on the activity's control bar in onResume.
         * Subclasses must call resourceInit in onCreate before the fragment resumes.
         */
        int mTitleId;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
            // The platform view is built first so its layout and list exist; the root it returns
            // is what this method returns after the swap.
            ViewGroup parentContainer = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
            ListView oldListView = (ListView) parentContainer.findViewById(android.R.id.list);
            TwoColourListView twoColourListView = new TwoColourListView(getActivity());
            twoColourListView.enableHeaders(true);
            //The ID must be this for Honeycomb.  Check the SDK docs for ListActivity.
            twoColourListView.setId(android.R.id.list);
            // The platform's list sits in a container of its own: the swap happens there.
            ViewGroup listParent = (ViewGroup) oldListView.getParent();
            listParent.removeView(oldListView);
            listParent.addView(twoColourListView, oldListView.getLayoutParams());
            return parentContainer;
        }

        /**
         * Same summary refresh as the activity's listener, but scoped to this fragment's
         * preference screen; it is active only between onStart and onStop.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference pref = findPreference(key);

            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference)pref;
                pref.setSummary(listPref.getEntry());
                }
        }

        /**
         * Loads the panel XML and records its title; the ListPreference casts in the subclasses
         * depend on the XML loaded here.
         */
        protected void resourceInit(int resourceId, int titleId) {
            addPreferencesFromResource(resourceId);
            mTitleId = titleId;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The fragment itself is the listener, and onStop removes it, so only started panels
            // react to changes.
            getPreferenceManager().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The control bar belongs to the hosting activity's layout, which onContentChanged
            // builds, so the title is set on the shared bar each time a panel resumes.
            ControlBar cb = (ControlBar) getActivity().findViewById(R.id.topControlBar);
            cb.setTitle(getString(mTitleId));
        }

        @Override
        public void onStop() {
            super.onStop();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
        }
    }

    /**
     * Implements the "General" panel on Honeycomb+.
     */
    public static class PrefsGeneral extends PrefsBase {

        /**
         * Loads the general panel and shows the current units entry as its summary.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            resourceInit(R.xml.preferences_general, R.string.ID_SETTINGS_HEADER_GENERAL);
            final ListPreference unitsPreference = (ListPreference) findPreference(getText(R.string.PREF_KEY_UNITS));
            setListPreferenceSummary(unitsPreference);
        }

        /**
         * The three info keys start their activities and return true to mark the click handled.
         * Every other preference gets the default handling.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            boolean ret = true;
            final String key = preference.getKey();
            if (key.equals(PREFERENCE_KEY_GENERAL_PRODUCTINFO))
                startActivity(new Intent(getActivity(), ProductInfoActivity.class));
            else if (key.equals(PREFERENCE_KEY_GENERAL_EULA))
                startActivity(new Intent(getActivity(), EULAActivity.class));
            else if (key.equals(PREFERENCE_KEY_GENERAL_ACKNOWLEDGEMENTS))
                startActivity(new Intent(getActivity(), AcknowledgementsActivity.class));
            else
                ret = super.onPreferenceTreeClick(preferenceScreen, preference);

            return ret;
        }
    }

    /**
     * Implements the "Navigation and Maps" panel on Honeycomb+.
     */
    public static class PrefsNavAndMaps extends PrefsBase {

        /**
         * The host activity is passed so the share-route listener can show the registration dialog
         * through SettingsActivity.onCreateDialog.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            resourceInit(R.xml.preferences_nav_and_maps, R.string.ID_SETTINGS_HEADER_NAV_AND_MAPS);

            final Preference orientationPreference = findPreference(getText(R.string.PREF_KEY_MAP_ORIENTATION));
            final Preference chimeGuidanceSoundPreference = findPreference(getText(R.string.PREF_KEY_CHIME_GUIDANCE_SOUND));
            Preference shareRouteCheckBoxPref = findPreference(getText(R.string.PREF_KEY_SHARE_ROUTE));
            Preference autoAcceptCheckBoxPref = findPreference(getText(R.string.PREF_KEY_SHARE_ROUTE_AUTO_ACCEPT));

            setupNavMapSettings(getActivity(), orientationPreference, chimeGuidanceSoundPreference, shareRouteCheckBoxPref, autoAcceptCheckBoxPref);
        }
    }

    /**
     * Implements the "Content" panel on Honeycomb+.
     */
    public static class PrefsContent extends PrefsBase {

        /**
         * Mirrors the content branch of SettingsActivity.onCreate: licence-gated alert categories,
         * POI checkboxes filled once the search results arrive, and the gas prices summary.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            resourceInit(R.xml.preferences_content, R.string.ID_SETTINGS_HEADER_CONTENT);

            // The Safety Alert and Phantom Category Preferences will have a dependency on
            // whether the appropriate In-App feature is purchased.
            final PreferenceCategory safetyAlertsCategoryPref = (PreferenceCategory)findPreference(PREFERENCE_CONTENT_SAFETY_ALERTS_CATEGORY);
            setupSafetyAlertsPreferences(safetyAlertsCategoryPref, getActivity());
            final PreferenceCategory phantomAlertsCategoryPref = (PreferenceCategory)findPreference(PREFERENCE_CONTENT_PHANTOM_ALERTS_CATEGORY);
            setupPhantomAlertsPreferences(phantomAlertsCategoryPref, getActivity());

            // Fill the Search Category Visibility Preference category dynamically based on the categories provided by search.
            final PreferenceCategory poiVisibilityCategoryPref = (PreferenceCategory) findPreference(PREFERENCE_CONTENT_POI_VISIBILITY_CATEGORY);
            loadPoiVisibilityPreferences(poiVisibilityCategoryPref, getActivity());

            final Preference gasPricesPref = findPreference(getText(R.string.PREF_KEY_GAS_PRICES));
            setupContentSettings(getActivity(), gasPricesPref);
        }
    }

    /**
     * Implements the "Network" panel on Honeycomb+.
     */
    public static class PrefsNetwork extends PrefsBase {

        /**
         * The cast to SettingsActivity holds because isValidFragment lets only PrefsBase panels
         * launch in this activity.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            resourceInit(R.xml.preferences_network, R.string.ID_SETTINGS_HEADER_NETWORK);

            final Preference trafficPref = findPreference(getText(R.string.PREF_KEY_TRAFFICUPDATES));
            final Preference safetyAlertUpdatesPref = findPreference(getText(R.string.PREF_KEY_SAFETY_ALERT_UPDATES));
            final Preference squareUpdatesPref = findPreference(getText(R.string.PREF_KEY_SQUAREUPDATES));
            final Preference mapsafeWifiOnlyPref = findPreference(getText(R.string.PREF_KEY_MAPSAFE_WIFIONLY));

            setupNetworkSettings((SettingsActivity)getActivity(), trafficPref, safetyAlertUpdatesPref, squareUpdatesPref, mapsafeWifiOnlyPref);
        }
    }

    /**
     * Implements the "Debug" panel on Honeycomb+.
     */
    public static class PrefsDebug extends PrefsBase {

        /**
         * The hidden menu flag picks between the two debug XMLs under the same title, and the same
         * flag decides whether the view cycler item is wired.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The hidden menu debug flag selects which debug panel is loaded.
            boolean enableHiddenMenu = EngineServiceParameters.getInstance().isAppDebugFlagSet(
                    DEBUG_XML_HIDDEN_MENU);

            if(enableHiddenMenu) {
                resourceInit(R.xml.preferences_hiddenmenu, R.string.ID_SETTINGS_HEADER_DEBUG);
            } else {
                resourceInit(R.xml.preferences_debug, R.string.ID_SETTINGS_HEADER_DEBUG);
            }

            final Preference simulationControlsPreference = findPreference(getText(R.string.PREF_KEY_SIMULATION_CONTROLS));
            final Preference startViewCyclerPreference = findPreference(getText(R.string.PREF_KEY_START_VIEWCYCLER));
            setupDebugSettings(getActivity(), simulationControlsPreference, startViewCyclerPreference, enableHiddenMenu);
        }
    }
}
