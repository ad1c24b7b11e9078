package com.quanotra.SmartEco.CloudMade;

import java.util.Map;

/**
 * A premium subscription as the store lists it: its name and its tags (key to value).
 */
public class PremiumSubscription {

    public final String mName;
    public final Map<String, String> mTags;

    public PremiumSubscription(String name, Map<String, String> tags) {
        mName = name;
        mTags = tags;
    }
}
