// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served): a copy of a
// node of the in-process tree, with its children in key order or in the order of the query that read it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    /** The value as String, Boolean, Long, Double or a Map of them. */
    public Object getValue() {
        return LocalTree.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return LocalTree.convert(getValue(), valueType);
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String k : LocalTree.split(path)) v = v instanceof Map ? ((Map<?, ?>) v).get(k) : null;
        return new DataSnapshot(ref.child(path), v);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (!(value instanceof Map)) return out;
        Map<String, Object> map = (Map<String, Object>) value;
        List<String> keys = new ArrayList<>(map.keySet());
        if (!(value instanceof LinkedHashMap)) keys.sort(LocalTree::compareKeys);
        for (String k : keys) out.add(new DataSnapshot(ref.child(k), map.get(k)));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
