package com.melvera.SmartGPS.Settings;

import android.content.Context;

import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.R;
import com.quanotra.EML.Alerts.SafetyAlert;

/**
 *         Here the functions are listed that can have a different version
 *         for different SKUs:<br/>
 *         - isSafetyAlertsFeatureAvailable() (true if one from a list of products is unlocked)<br/>
 *         - isJLRInControlFeatureAvailable() (true if one from a list of products is unlocked)<br/>
 *         - getJLRInControlProductList()     (returns the array of products that unlock JLRInControl feature)<br/>
 *         - isPremiumAlert()                 (true if given safety alert type is a premium alert type)<br/>
 *         - isRestrictedToCountryOfOrigin()  (true if search is restricted to country of origin by default)<br/>
 *         - getDefaultWeatherTemperatureUnit() (returns the default weather temperature unit)<br/>
 */
public class SkuSpecific
{
    /**
     * Returns true if one of the products unlocking PhantomALERT is licensed.<br>
     * Otherwise returns false.
     * @param context Used to access the resources.
     * @param storeInstance Used to access the source of PhantomALERT information.
     */
    public static boolean isSafetyAlertsFeatureAvailable(Context context, StoreInstance storeInstance)
    {
        // The context is not used. The licence check goes by the resource id of the product list.
        return storeInstance.isLicensed(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST);
    }

    /**
     * Returns true if one of the products unlocking JLR InControl is licensed.<br>
     * Otherwise returns false.
     * @param storeInstance Used to access the source of JLR InControl information.
     */
    public static boolean isJLRInControlFeatureAvailable(StoreInstance storeInstance)
    {
        return storeInstance.isLicensed(R.array.ID_JLRINCONTROL_FEATURE_PRODUCT_LIST);
    }

    /**
     * Returns the list of products unlocking the feature.
     * @param context Used to access the resources.
     * @return List of product SKUs unlocking the feature.
     */
    public static String[] getJLRInControlProductList(Context context)
    {
        // This is the same array whose licensing isJLRInControlFeatureAvailable checks.
        return context.getResources().getStringArray(R.array.ID_JLRINCONTROL_FEATURE_PRODUCT_LIST);
    }

    /**
     * Returns whether the specified safety alert type is a premium alert type or not.<br/>
     * Red light and fixed speed alerts are not premium alerts.
     * @param type Safety alert to determine whether it's a premium alert or not.
     */
    public static boolean isPremiumAlert(SafetyAlert.Type type)
    {
        // Every type except red light and fixed speed counts as premium, null included. These two
        // are also the ones mapped to the POI provider in SafetyAlertsSetupConfig.
        return (type != SafetyAlert.Type.TYPE_RED_LIGHT && type != SafetyAlert.Type.TYPE_SPEED_FIXED);
    }

    /**
     * Returns whether the search is restricted to country of origin or not.<br/>
     * Always returns false.
     */
    public static boolean isRestrictedToCountryOfOrigin()
    {
        // Constant false, so search is never restricted to the country of origin by default.
        return false;
    }

    /**
     * Returns the default weather temperature unit.
     * It returns the Celsius unit string, or an empty string if no context is given.
     * @param context Used to access the resources.
     */
    public static String getDefaultWeatherTemperatureUnit (Context context)
    {
        // A null context yields an empty string instead of throwing.
        if (context == null)
            return "";
        return context.getResources().getString(R.string.ID_SETTINGS_WEATHER_TEMPERATURE_UNIT_CELSIUS);
    }
}
