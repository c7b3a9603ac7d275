// Stand-in for Firebase Realtime Database's DataSnapshot, which cannot be had here. Holds a copy of the value at
// its path, its children in the order of the query that read it; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public boolean hasChild(String path) {
        return value instanceof Map && FirebaseDatabase.get((Map<String, Object>) value, path) != null;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        // Always a Map for a node, where the real getValue gives a List for array-like keys.
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> clazz) {
        return FirebaseDatabase.toObject(value, clazz);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
