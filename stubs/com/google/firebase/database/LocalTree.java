// Stand-in for Firebase Realtime Database's client (firebase-database is not served): the in-process tree
// that every FirebaseDatabase reference of the app shares, its listeners, and the conversion of values.
// Events and completions are posted to the main looper, as the real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class LocalTree {
    static final LocalTree INSTANCE = new LocalTree();

    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    final List<Runnable> onDisconnect = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean refreshPosted;

    static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        Object lastValue;
        LinkedHashMap<String, Object> lastChildren;
        boolean started;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }

    void post(Runnable r) {
        main.post(r);
    }

    // ----- paths -----

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        if (path == null) return parts;
        for (String p : path.split("/")) {
            if (!p.isEmpty()) parts.add(p);
        }
        return parts;
    }

    static String join(List<String> parts) {
        return String.join("/", parts);
    }

    // ----- reads -----

    synchronized Object get(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            // .info/connected reads true at all times, even after goOffline(), and other .info
            // paths read null; Firebase reports false while disconnected and fills paths such as
            // .info/serverTimeOffset.
            return path.size() == 2 && path.get(1).equals("connected") ? Boolean.TRUE : null;
        }
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    // ----- writes -----

    synchronized void set(List<String> path, Object value) {
        write(path, normalize(value));
        scheduleRefresh();
    }

    synchronized void update(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(split(e.getKey()));
            write(path, normalize(e.getValue()));
        }
        scheduleRefresh();
    }

    @SuppressWarnings("unchecked")
    private void write(List<String> path, Object value) {
        // A write whose first key starts with a dot is dropped silently, where Firebase rejects
        // such a path with a DatabaseException.
        if (!path.isEmpty() && path.get(0).startsWith(".")) return;
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            chain.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new HashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) node.remove(last); else node.put(last, value);
        // drop the parents left empty, as the real tree holds no empty nodes
        for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
            chain.get(i).remove(path.get(i));
            node = chain.get(i);
        }
    }

    // ----- listeners -----

    synchronized void add(Registration r) {
        registrations.add(r);
        post(() -> deliver(r));
    }

    synchronized void remove(Object listener) {
        registrations.removeIf(r -> r.value == listener || r.child == listener);
    }

    /**
     * Writes made before the posted refresh runs reach listeners together, so two quick setValue
     * calls on one path give one onDataChange with the later value; Firebase raises events for
     * each write.
     */
    private void scheduleRefresh() {
        if (refreshPosted) return;
        refreshPosted = true;
        post(() -> {
            List<Registration> all;
            synchronized (this) {
                refreshPosted = false;
                all = new ArrayList<>(registrations);
            }
            for (Registration r : all) deliver(r);
        });
    }

    private void deliver(Registration r) {
        synchronized (this) {
            if (!registrations.contains(r)) return;
            if (r.once) registrations.remove(r);
        }
        Query q = r.query;
        LinkedHashMap<String, Object> children = q.select(get(q.path));
        Object value = q.isPlainRef() ? get(q.path) : (children.isEmpty() ? null : children);
        // Child listeners get only added, changed and removed events here, and onChildMoved and
        // onCancelled are never called; Firebase reports a child whose place in the order changes
        // through onChildMoved.
        if (r.child != null) {
            LinkedHashMap<String, Object> old = r.lastChildren == null ? new LinkedHashMap<>() : r.lastChildren;
            r.lastChildren = children;
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!children.containsKey(e.getKey())) {
                    r.child.onChildRemoved(new DataSnapshot(q.getRef().child(e.getKey()), e.getValue()));
                }
            }
            String prev = null;
            for (Map.Entry<String, Object> e : children.entrySet()) {
                DataSnapshot s = new DataSnapshot(q.getRef().child(e.getKey()), e.getValue());
                if (!old.containsKey(e.getKey())) r.child.onChildAdded(s, prev);
                else if (!Objects.equals(old.get(e.getKey()), e.getValue())) r.child.onChildChanged(s, prev);
                prev = e.getKey();
            }
        }
        if (r.value != null) {
            if (r.started && Objects.equals(r.lastValue, value)) return;
            r.started = true;
            r.lastValue = value;
            r.value.onDataChange(new DataSnapshot(q.getRef(), value));
        }
    }

    // ----- values -----

    /** Turns what the app writes (maps, lists, beans, boxed numbers, ServerValue.TIMESTAMP) into tree values. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            // ServerValue.TIMESTAMP becomes the device clock at write time, not the server's time
            // as in Firebase.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Object n = normalize(e.getValue());
                if (n != null) out.put(String.valueOf(e.getKey()), n);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Collection) {
            Map<String, Object> out = new HashMap<>();
            int i = 0;
            for (Object o : (Collection<Object>) v) {
                Object n = normalize(o);
                if (n != null) out.put(String.valueOf(i), n);
                i++;
            }
            return out.isEmpty() ? null : out;
        }
        return normalize(beanToMap(v));
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** The property a getter or setter names: its name after get/set/is, as written (getN is "N", getx is "x"). */
    static String property(Method m) {
        String n = m.getName();
        if (n.startsWith("get") || n.startsWith("set")) return n.substring(3);
        if (n.startsWith("is")) return n.substring(2);
        return null;
    }

    static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> out = new HashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            String p = property(m);
            if (p == null || p.isEmpty() || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class
                    || m.getName().startsWith("set") || Modifier.isStatic(m.getModifiers())) continue;
            try {
                out.put(p, m.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not read " + p + " of " + bean.getClass().getName());
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !out.containsKey(f.getName())) {
                try {
                    out.put(f.getName(), f.get(bean));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return out;
    }

    /** Converts a tree value to the class the app asks for: boxed scalars, String, Map, or a bean through its setters. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> cls) {
        if (v == null) return null;
        Class<?> c = box(cls);
        if (c.isInstance(v) && !(v instanceof Map && !Map.class.isAssignableFrom(c))) return (T) v;
        // Mismatched scalars are converted here rather than refused: a number asked as String
        // gives its digits, 1 asked as Boolean gives false, and a numeric String asked as a number
        // is parsed; Firebase throws a DatabaseException for each.
        if (c == String.class) {
            if (v instanceof Map) throw new DatabaseException("Failed to convert a map to String");
            return (T) String.valueOf(v);
        }
        if (Number.class.isAssignableFrom(c)) {
            Number n = v instanceof Number ? (Number) v : Double.valueOf(String.valueOf(v));
            if (c == Long.class) return (T) Long.valueOf(n.longValue());
            if (c == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (c == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (c == Float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (c == Boolean.class) return (T) Boolean.valueOf(String.valueOf(v));
        if (!(v instanceof Map)) throw new DatabaseException("Failed to convert " + v.getClass().getName() + " to " + c.getName());
        try {
            T bean = cls.getDeclaredConstructor().newInstance();
            Map<String, Object> map = (Map<String, Object>) v;
            for (Method m : cls.getMethods()) {
                if (m.getName().startsWith("set") && m.getParameterCount() == 1 && map.containsKey(property(m))) {
                    m.invoke(bean, convert(map.get(property(m)), m.getParameterTypes()[0]));
                }
            }
            for (Field f : cls.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) {
                    f.set(bean, convert(map.get(f.getName()), f.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not map to " + cls.getName() + ": " + e);
        }
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == long.class) return Long.class;
        if (c == int.class) return Integer.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        return c;
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Keys that are 32-bit integers come first in numeric order, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String k) {
        if (!k.matches("-?[0-9]{1,10}") || (k.startsWith("0") && k.length() > 1) || k.startsWith("-0")) return null;
        long l = Long.parseLong(k);
        return l == (int) l ? (int) l : null;
    }
}
