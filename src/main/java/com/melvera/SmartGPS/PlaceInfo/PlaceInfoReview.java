package com.melvera.SmartGPS.PlaceInfo;

import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A review of a place. A place holds its reviews as values of its "reviews" key, each a JSON
 * object with "user", "text" and "rating" (0 to 5).
 */
public class PlaceInfoReview {

    private static final String LOG_TAG = "PlaceInfoReview";

    public String mUserName;
    public String mText;
    /** -1 when the review has no rating. */
    public float mRating;

    /**
     * @return the place's reviews in the order it holds them; a value that is no JSON object is
     *         left out
     */
    public static List<PlaceInfoReview> parseLocationInfo(Location location) {
        List<PlaceInfoReview> reviews = new ArrayList<PlaceInfoReview>();
        String value;
        for (long i = 0; (value = location.valueForKeyAtIndex("reviews", i)) != null; i++) {
            try {
                JSONObject json = new JSONObject(value);
                PlaceInfoReview review = new PlaceInfoReview();
                review.mUserName = json.optString("user", null);
                review.mText = json.optString("text", null);
                review.mRating = (float) json.optDouble("rating", -1);
                reviews.add(review);
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "bad review: " + value);
            }
        }
        return reviews;
    }
}
