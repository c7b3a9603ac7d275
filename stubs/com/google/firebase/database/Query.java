// Stand-in for Firebase Realtime Database's Query, which cannot be had here. Orders children by key, by a child's
// value or by their own value (missing < false < true < numbers < strings < maps, ties by key) and filters them
// with equalTo; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final String path;
    /** null: by key; "": by value; else the child key to order by. */
    private final String orderBy;
    private final Object equalTo;
    private final boolean filtered;

    Query(FirebaseDatabase db, String path, String orderBy, Object equalTo, boolean filtered) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.filtered = filtered;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, equalTo, filtered);
    }

    public Query orderByValue() {
        return new Query(db, path, "", equalTo, filtered);
    }

    /**
     * Only a String is taken; Firebase also offers equalTo for numbers, booleans and a key.
     */
    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, true);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    private Object orderValue(Object child) {
        if (orderBy == null) {
            return null;
        }
        if (orderBy.isEmpty()) {
            return child;
        }
        return child instanceof Map ? ((Map) child).get(orderBy) : null;
    }

    @SuppressWarnings("unchecked")
    Object apply(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        final Map<String, Object> map = (Map<String, Object>) value;
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = compareValues(orderValue(map.get(a)), orderValue(map.get(b)));
                return c != 0 ? c : compareKeys(a, b);
            }
        });
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) {
            if (!filtered || compareValues(orderValue(map.get(key)), equalTo) == 0) {
                out.put(key, map.get(key));
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int compareKeys(String a, String b) {
        // Only up to nine digits count as an integer key here; Firebase sorts every key that
        // parses as a 32-bit integer numerically, so "1000000000" falls among the strings.
        boolean ia = a.matches("-?\\d{1,9}");
        boolean ib = b.matches("-?\\d{1,9}");
        if (ia && ib) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    }
}
