package com.quanotra.SmartEco.ContentTemplate;

import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableKeyValuePairs;

/**
 * Ties places to the content templates that show their details: a place's template type ("Poi",
 * "Gas") and template travel with it as key/value pairs.
 */
public final class ContentTemplateResolver {

    public static final String KEY_CONTENT_TEMPLATE_TYPE = "contentTemplateType";
    public static final String KEY_CONTENT_TEMPLATE = "contentTemplate";

    private ContentTemplateResolver() {
    }

    /**
     * A copy of the location with the template type and, unless null, the template in place of
     * any it had; the caller releases it.
     */
    public static Location createContentTemplateLocation(Location original, String template, String type) {
        MutableKeyValuePairs keyValuePairs = MutableKeyValuePairs.create();
        for (long keyIndex = 0; keyIndex < original.numberOfKeys(); keyIndex++) {
            String key = original.keyForIndex(keyIndex);
            if (!key.equals(KEY_CONTENT_TEMPLATE_TYPE) && !key.equals(KEY_CONTENT_TEMPLATE)) {
                copyValues(original, key, keyValuePairs);
            }
        }
        keyValuePairs.addValueForKey(type, KEY_CONTENT_TEMPLATE_TYPE);
        if (template != null) {
            keyValuePairs.addValueForKey(template, KEY_CONTENT_TEMPLATE);
        }
        try {
            return new Location(original.getPosition(), original.getAddressComponents(), keyValuePairs);
        } finally {
            keyValuePairs.release();
        }
    }

    private static void copyValues(IKeyValuePairs from, String key, MutableKeyValuePairs to) {
        String value;
        for (long index = 0; (value = from.valueForKeyAtIndex(key, index)) != null; index++) {
            to.addValueForKey(value, key);
        }
    }
}
