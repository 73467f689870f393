// Stand-in for Firebase Realtime Database's Query (firebase-database is not served): orders, bounds and
// limits the children of a node of the in-process tree (LocalTree) and attaches listeners to it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    private String orderBy;      // null: by key; ".value"; else a child's path
    private Object start, end;
    private String startKey, endKey;
    private boolean hasStart, hasEnd;
    private int limit;
    private boolean fromLast;

    Query(List<String> path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy; q.start = start; q.end = end; q.startKey = startKey; q.endKey = endKey;
        q.hasStart = hasStart; q.hasEnd = hasEnd; q.limit = limit; q.fromLast = fromLast;
        return q;
    }

    boolean isPlainRef() {
        return orderBy == null && !hasStart && !hasEnd && limit == 0;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String child) { Query q = copy(); q.orderBy = child; return q; }
    public Query orderByKey() { Query q = copy(); q.orderBy = null; return q; }
    public Query orderByValue() { Query q = copy(); q.orderBy = ".value"; return q; }
    /**
     * A limit of zero or less means no limit here, since select trims only when limit > 0;
     * Firebase throws IllegalArgumentException for such a limit.
     */
    public Query limitToLast(int n) { Query q = copy(); q.limit = n; q.fromLast = true; return q; }
    public Query limitToFirst(int n) { Query q = copy(); q.limit = n; q.fromLast = false; return q; }
    public Query startAt(String v) { return bound(true, v, null); }
    public Query startAt(double v) { return bound(true, v, null); }
    public Query startAt(boolean v) { return bound(true, v, null); }
    public Query startAt(String v, String key) { return bound(true, v, key); }
    public Query endAt(String v) { return bound(false, v, null); }
    public Query endAt(double v) { return bound(false, v, null); }
    public Query endAt(boolean v) { return bound(false, v, null); }
    public Query endAt(String v, String key) { return bound(false, v, key); }
    public Query equalTo(String v) { return bound(true, v, null).bound(false, v, null); }
    public Query equalTo(double v) { return bound(true, v, null).bound(false, v, null); }
    public Query equalTo(boolean v) { return bound(true, v, null).bound(false, v, null); }

    private Query bound(boolean isStart, Object v, String key) {
        Query q = copy();
        if (v instanceof Double) v = LocalTree.normalize(v);
        if (isStart) { q.start = v; q.startKey = key; q.hasStart = true; }
        else { q.end = v; q.endKey = key; q.hasEnd = true; }
        return q;
    }

    public void keepSynced(boolean keepSynced) {
        // the whole tree is local: always in sync
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalTree.INSTANCE.add(new LocalTree.Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalTree.INSTANCE.add(new LocalTree.Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LocalTree.INSTANCE.add(new LocalTree.Registration(this, null, listener, false));
        return listener;
    }

    /**
     * Removes the listener from every registration in the app, whichever query it was added to;
     * Firebase removes it only from the query or reference it is called on.
     */
    public void removeEventListener(ValueEventListener listener) {
        LocalTree.INSTANCE.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        LocalTree.INSTANCE.remove(listener);
    }

    private Object sortValue(Object child) {
        if (orderBy.equals(".value")) return child;
        Object v = child;
        for (String k : LocalTree.split(orderBy)) v = v instanceof Map ? ((Map<?, ?>) v).get(k) : null;
        return v;
    }

    /** The children of the node that this query selects, in its order. */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> select(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) list.addAll(((Map<String, Object>) node).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> LocalTree.compareKeys(a.getKey(), b.getKey());
        Comparator<Map.Entry<String, Object>> order = orderBy == null ? byKey
                : ((Comparator<Map.Entry<String, Object>>) (a, b) -> LocalTree.compareValues(sortValue(a.getValue()), sortValue(b.getValue()))).thenComparing(byKey);
        list.sort(order);
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            if (hasStart && position(e, start, startKey) < 0) continue;
            if (hasEnd && position(e, end, endKey) > 0) continue;
            kept.add(e);
        }
        if (limit > 0 && kept.size() > limit) {
            kept = fromLast ? kept.subList(kept.size() - limit, kept.size()) : kept.subList(0, limit);
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** Where a child stands against a bound: by key, or by its order value with the key breaking a tie. */
    private int position(Map.Entry<String, Object> e, Object bound, String boundKey) {
        // In key order a bound of any type is compared as a key string, so startAt(5.0) becomes
        // Long 5 and then "5"; Firebase accepts only String bounds with orderByKey and throws
        // otherwise.
        if (orderBy == null) return LocalTree.compareKeys(e.getKey(), String.valueOf(bound));
        int c = LocalTree.compareValues(sortValue(e.getValue()), bound);
        return c != 0 || boundKey == null ? c : LocalTree.compareKeys(e.getKey(), boundKey);
    }
}
