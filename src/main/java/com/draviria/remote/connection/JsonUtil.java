package com.draviria.remote.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonUtil {

    private static org.json.a.a.a_2 containerFactory = new org.json.a.a.a_2() {
        @Override
        public List a() {
            return new ArrayList<>();
        }

        @Override
        public Map b() {
            return new HashMap<>();
        }
    };

    static String toJson(Map<String, Object> request) {
        return org.json.a.d.a(request);
    }

    public static Map<String, Object> fromJson(String json) {
        if (json != null) {
            try {
                org.json.a.a.b jsonParser = new org.json.a.a.b();
                return (Map<String, Object>) jsonParser.a(json, containerFactory);
            } catch (ClassCastException | org.json.a.a.c e) {
                // NOP
            }
        }
        return containerFactory.b();
    }

}
