// Stand-in for Firebase Realtime Database's MutableData (firebase-database is not served): the value a
// transaction reads and sets.
package com.google.firebase.database;

public class MutableData {
    private final String key;
    private Object value;

    MutableData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return LocalTree.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return LocalTree.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = LocalTree.normalize(value);
    }

    public boolean hasChildren() {
        return value instanceof java.util.Map;
    }
}
