package com.quanotra.SmartEco.Persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * The content templates stored under a name, one for each country.
 */
public class PersistedContentTemplateSet {
    private final String mName;
    private final Map<String, String> mCountryTemplates = new HashMap<String, String>();

    PersistedContentTemplateSet(String name) {
        mName = name;
    }

    void setCountryTemplate(String country, String template) {
        mCountryTemplates.put(country, template);
    }
}
