package com.melvera.SmartGPS.PlaceInfo;

import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A deal offered at a place. A place holds its deals as values of its "deals" key, each a JSON
 * object with "name" and "description".
 */
public class PlaceInfoDeal {

    private static final String LOG_TAG = "PlaceInfoDeal";

    public String mName;
    public String mDescription;

    /**
     * @return the place's deals in the order it holds them; a value that is no JSON object is
     *         left out
     */
    public static List<PlaceInfoDeal> parseLocationInfo(Location location) {
        List<PlaceInfoDeal> deals = new ArrayList<PlaceInfoDeal>();
        String value;
        for (long i = 0; (value = location.valueForKeyAtIndex("deals", i)) != null; i++) {
            try {
                JSONObject json = new JSONObject(value);
                PlaceInfoDeal deal = new PlaceInfoDeal();
                deal.mName = json.optString("name", null);
                deal.mDescription = json.optString("description", null);
                deals.add(deal);
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "bad deal: " + value);
            }
        }
        return deals;
    }
}
