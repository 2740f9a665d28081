// Stand-in for Realm's RealmObjectSchema, as a RealmMigration uses it: changes one stored class's
// schema (field names, primary key, indexes) and rows. Files this stand-in writes always hold the
// current model fields, so a change that is already in place (adding a present field or index,
// removing a missing primary key) is accepted rather than rejected.
package io.realm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    private final String className;
    private final Map<String, Object> schema;
    private final List<Map<String, Object>> rows;

    RealmObjectSchema(String className, Map<String, Object> schema, List<Map<String, Object>> rows) {
        this.className = className;
        this.schema = schema;
        this.rows = rows;
    }

    /** Rows lacking a value get "" for a REQUIRED String field and null otherwise. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<FieldAttribute> list = Arrays.asList(attributes);
        // The field type is used only to pick this default; Realm throws for an unsupported field
        // type, which this stub never checks.
        Object initial = list.contains(FieldAttribute.REQUIRED) && fieldType == String.class ? "" : null;
        if (!names("fields").contains(fieldName)) names("fields").add(fieldName);
        for (Map<String, Object> row : rows) {
            if (row.get(fieldName) == null) row.put(fieldName, initial);
        }
        if (list.contains(FieldAttribute.INDEXED)) addIndex(fieldName);
        if (list.contains(FieldAttribute.PRIMARY_KEY)) addPrimaryKey(fieldName);
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        checkField(fieldName);
        if (!names("indexed").contains(fieldName)) names("indexed").add(fieldName);
        return this;
    }

    /**
     * Unlike Realm, which throws IllegalStateException when the class already has a primary key,
     * this stub replaces any existing one.
     */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        checkField(fieldName);
        if (rows.stream().map(row -> row.get(fieldName)).distinct().count() < rows.size()) {
            throw new IllegalStateException("Field '" + fieldName + "' of " + className + " holds duplicate values and cannot be a primary key");
        }
        schema.put("primaryKey", fieldName);
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        schema.put("primaryKey", null);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        rows.forEach(row -> function.apply(new DynamicRealmObject(row)));
        return this;
    }

    public interface Function {

        void apply(DynamicRealmObject obj);
    }

    @SuppressWarnings("unchecked")
    private List<String> names(String key) {
        return (List<String>) schema.get(key);
    }

    /** A class without rows (as RealmSchema.get adds one the file lacks) takes a missing field. */
    private void checkField(String fieldName) {
        if (names("fields").contains(fieldName)) return;
        if (!rows.isEmpty()) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + className);
        names("fields").add(fieldName);
    }
}
