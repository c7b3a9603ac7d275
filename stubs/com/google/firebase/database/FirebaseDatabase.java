// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase), which cannot be had here.
// One process-wide tree of maps and leaves (String, Long, Double, Boolean). Like the real client it keeps a local
// cache beside the server's data: a transaction handler first runs on the cached value and again on the server's
// when they differ. Value listeners are called on the main looper after each change at, above or under their path,
// and they and transaction results arrive one simulated round trip (Task.ROUND_TRIP_MS on the looper's clock) later.
// A run may load the tree from the JSON file named by the system property "firebase.database.json". The tree
// lives as long as the application object (one process): a new one, as each test has, starts afresh.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private static Application owner;

    final Object lock = new Object();
    /** The server's data and the client's cache of it. */
    final Map<String, Object> server = new LinkedHashMap<>();
    final Map<String, Object> cache = new LinkedHashMap<>();
    final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    static final class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null || owner != ActivityThread.currentApplication()) {
            owner = ActivityThread.currentApplication();
            instance = new FirebaseDatabase();
            String file = System.getProperty("firebase.database.json");
            if (file != null) {
                try {
                    String json = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
                    instance.write("", fromJson(new JSONObject(json)), true);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot load " + file, e);
                }
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Writes a value on the server only, as another client would (for tests). */
    public void setServerValue(String path, Object value) {
        synchronized (lock) {
            put(server, path, normalize(value));
        }
        notifyListeners(path);
    }

    // ---- the tree ----------------------------------------------------------------------------

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    @SuppressWarnings("unchecked")
    static Object get(Map<String, Object> root, String path) {
        Object node = root;
        for (String s : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(s);
        }
        if (node instanceof Map && ((Map) node).isEmpty()) {
            return null;
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> root, String path, Object value) {
        String[] segs = segments(path);
        if (segs.length == 0) {
            root.clear();
            // A leaf written at the root is dropped, leaving an empty tree; the real database
            // stores it.
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) copy(value));
            }
            return;
        }
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < segs.length - 1; i++) {
            Object next = node.get(segs[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(segs[i], next);
            }
            parents.add(node);
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(segs[segs.length - 1]);
            // Empty parents vanish, as in the real database.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(segs[i]);
                node = parents.get(i);
            }
        } else {
            node.put(segs[segs.length - 1], copy(value));
        }
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            // Whole-number doubles stay Double here; the real database reads them back as Long.
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (e.getValue() != null) {
                    out.put(e.getKey(), normalize(e.getValue()));
                }
            }
            return out.isEmpty() ? null : out;
        }
        return value;
    }

    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> out = new LinkedHashMap<>();
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return out;
        }
        if (json instanceof JSONArray) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                out.put(String.valueOf(i), fromJson(((JSONArray) json).get(i)));
            }
            return out;
        }
        return JSONObject.NULL.equals(json) ? null : normalize(json);
    }

    // ---- reads, writes and listeners -------------------------------------------------------

    void write(String path, Object value, boolean notify) {
        Object v = normalize(value);
        synchronized (lock) {
            put(server, path, v);
            put(cache, path, v);
        }
        if (notify) {
            notifyListeners(path);
        }
    }

    DataSnapshot read(Query query) {
        synchronized (lock) {
            Object value = get(server, query.path);
            put(cache, query.path, value);
            return new DataSnapshot(new DatabaseReference(this, query.path), query.apply(value));
        }
    }

    void addListener(final Query query, final ValueEventListener listener, boolean single) {
        final DataSnapshot snapshot = read(query);
        if (!single) {
            synchronized (lock) {
                registrations.add(new Registration(query, listener));
            }
        }
        post(listener, snapshot);
    }

    void removeListener(String path, ValueEventListener listener) {
        synchronized (lock) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.query.path.equals(path)) {
                    it.remove();
                }
            }
        }
    }

    void notifyListeners(String changed) {
        List<Registration> hit = new ArrayList<>();
        synchronized (lock) {
            for (Registration r : registrations) {
                String p = r.query.path;
                // Any write at, above or under the path counts, even one that changes nothing;
                // real listeners fire only when the data changes.
                if (p.equals(changed) || p.isEmpty() || changed.isEmpty()
                        || p.startsWith(changed + "/") || changed.startsWith(p + "/")) {
                    hit.add(r);
                }
            }
        }
        for (Registration r : hit) {
            post(r.listener, read(r.query));
        }
    }

    private void post(final ValueEventListener listener, final DataSnapshot snapshot) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        }, Task.ROUND_TRIP_MS);
    }

    void runTransaction(String path, final Transaction.Handler handler) {
        boolean committed = false;
        Object value;
        // Like the real client: the handler runs on the cached value first and again on the
        // server's value whenever that differs from what the handler saw (at most 25 times).
        synchronized (lock) {
            Object seen = get(cache, path);
            for (int tries = 25; tries > 0; tries--) {
                MutableData data = new MutableData(seen);
                if (!handler.doTransaction(data).committed) {
                    break;
                }
                if (eq(seen, get(server, path))) {
                    put(server, path, normalize(data.getValue()));
                    committed = true;
                    break;
                }
                seen = get(server, path);
            }
            value = get(server, path);
            put(cache, path, value);
        }
        if (committed) {
            notifyListeners(path);
        }
        final boolean done = committed;
        final DataSnapshot result = new DataSnapshot(new DatabaseReference(this, path), value);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The error is always null, even when all 25 tries run out; the real client then
                // reports a max-retries error.
                handler.onComplete(null, done, result);
            }
        }, Task.ROUND_TRIP_MS);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---- values onto model classes -------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static <T> T toObject(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map) || Map.class.isAssignableFrom(clazz) || clazz == Object.class) {
            return (T) convert(value, clazz);
        }
        try {
            java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            T object = ctor.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                // Fills any declared field, private ones too; the real mapper uses only setters
                // and public fields.
                Field field = findField(clazz, e.getKey());
                if (field != null) {
                    field.setAccessible(true);
                    field.set(object, convert(e.getValue(), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("cannot map onto " + clazz.getName() + ": " + e);
        }
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            // Out-of-range longs wrap silently (3000000000 gives -1294967296); the real mapper
            // throws instead.
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            // The real mapper refuses to turn a number into a String; this one does.
            if (type == String.class) return String.valueOf(value);
        }
        if (value instanceof Map && !Map.class.isAssignableFrom(type) && type != Object.class) {
            return toObject(value, type);
        }
        if (!type.isPrimitive() && !type.isInstance(value)) {
            throw new DatabaseException("cannot convert " + value + " to " + type.getName());
        }
        return value;
    }
}
