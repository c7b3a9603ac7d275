// Stand-in for Firebase Realtime Database's MutableData (the data a transaction handler changes), which cannot be
// had here. Works on a copy of the value at the transaction's path; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableData {

    /** holder[0] is the value at the transaction's path. */
    private final Object[] holder;
    private final String path;

    MutableData(Object value) {
        this(new Object[]{FirebaseDatabase.copy(value)}, "");
    }

    private MutableData(Object[] holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    public MutableData child(String name) {
        return new MutableData(holder, path.isEmpty() ? name : path + "/" + name);
    }

    @SuppressWarnings("unchecked")
    public Object getValue() {
        if (path.isEmpty()) {
            return holder[0] instanceof Map ? FirebaseDatabase.get((Map<String, Object>) holder[0], "") : holder[0];
        }
        return holder[0] instanceof Map ? FirebaseDatabase.get((Map<String, Object>) holder[0], path) : null;
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        Object v = FirebaseDatabase.normalize(value);
        if (path.isEmpty()) {
            holder[0] = v;
            return;
        }
        if (!(holder[0] instanceof Map)) {
            holder[0] = new LinkedHashMap<String, Object>();
        }
        FirebaseDatabase.put((Map<String, Object>) holder[0], path, v);
    }

    public boolean hasChild(String name) {
        return child(name).getValue() != null;
    }
}
