package com.quanotra.SmartEco.Persistence;

import android.database.DatabaseUtils;

import com.cloudmade.mapsafe.api.Attribute;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * SQL over the tables of CloudMade's Mapsafe database (item_entities, entities, link_entities,
 * safe_entities, item_attributes), for the raw queries of the legacy store.
 */
final class MapSafeRawQuery {
    private MapSafeRawQuery() {
    }

    /** count placeholders, "?,?,?", in parentheses when asked. */
    static String makeSQLPlaceholders(int count, boolean parentheses) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            placeholders.append((i == 0) ? "?" : ",?");
        }
        return parentheses ? "(" + placeholders + ")" : placeholders.toString();
    }

    /**
     * Selects the local IDs of the items of the result types in the safes of these names, but for
     * the safe with excludeSafeEntityId; with attrKey, only items that have that attribute. The
     * values are added to sqlParams.
     */
    static String getSelectionString_localIDsOfItemsInSafes(Set<String> safeNames,
            EnumSet<DataStore.Query.IncludedResultTypes> resultTypes, String attrKey, Attribute.AttributeType attrType,
            String excludeSafeEntityId, List<String> sqlParams) {
        List<String> objectTypes = new ArrayList<String>();
        if (resultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocation)) {
            objectTypes.add("magellan.com:placemark");
        }
        if (resultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocationReminder)) {
            objectTypes.add("magellan.com:placemark:reminder");
        }
        if (resultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeTrip)) {
            objectTypes.add("magellan.com:route:trip");
            objectTypes.add("magellan.com:route:recentTrip");
        }
        if (resultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeContact)) {
            objectTypes.add("magellan.com:contact");
        }
        StringBuilder selection = new StringBuilder("SELECT _ie._id FROM item_entities AS _ie"
                + " INNER JOIN entities AS _e1 ON (_ie.entity_local_id = _e1._id)"
                + " INNER JOIN link_entities AS _le ON (_ie._id = _le.entity_local_id)"
                + " INNER JOIN safe_entities AS _se ON (_le.to_entity_local_id = _se._id)"
                + " INNER JOIN entities AS _e2 ON (_se.entity_local_id = _e2._id)"
                + " WHERE (_ie.deleted = 0) AND (_e1.deleted = 0) AND (_le.deleted = 0) AND (_se.deleted = 0)"
                + " AND (_e2.deleted = 0) AND (_se.name IN " + makeSQLPlaceholders(safeNames.size(), true)
                + ") AND (_ie.object_type IN " + makeSQLPlaceholders(objectTypes.size(), true) + ")");
        sqlParams.addAll(safeNames);
        sqlParams.addAll(objectTypes);
        if (attrKey != null) {
            selection.append(" AND (_ie._id IN (SELECT entity_local_id FROM item_attributes WHERE (key = ?) AND (deleted = 0)))");
            sqlParams.add(attrKey);
        }
        if (excludeSafeEntityId != null) {
            selection.append(" AND (_se.entity_id <> ?)");
            sqlParams.add(excludeSafeEntityId);
        }
        return selection.toString();
    }

    /** Orders by item name, ignoring case; append: after an order already given. */
    static String getOrderString_byItemName(boolean append) {
        return (append ? ", " : "") + "item_entities.name COLLATE NOCASE";
    }

    /** Orders by the item's attrKey attribute, numbers by value and other types by text. */
    static String getOrderString_byAttr(String attrKey, Attribute.AttributeType attrType, boolean descending) {
        return "(SELECT " + ((attrType == Attribute.AttributeType.number) ? "CAST(_ia.text_value AS REAL)" : "_ia.text_value")
                + " FROM item_attributes AS _ia WHERE (_ia.entity_local_id = item_entities._id) AND (_ia.key = "
                + DatabaseUtils.sqlEscapeString(attrKey) + ") AND (_ia.deleted = 0))" + (descending ? " DESC" : "");
    }
}
