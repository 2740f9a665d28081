// Stand-in for Realm's DynamicRealmObject, as RealmObjectSchema.transform hands it out: one stored
// row, changed by field name.
package io.realm;

import java.util.Map;

public class DynamicRealmObject {

    private final Map<String, Object> row;

    DynamicRealmObject(Map<String, Object> row) {
        this.row = row;
    }

    public void setString(String fieldName, String value) {
        if (!row.containsKey(fieldName)) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist");
        row.put(fieldName, value);
    }
}
