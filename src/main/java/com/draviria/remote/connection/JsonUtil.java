/*
 * Converts between JSON text and Java maps for socket messages, using json-simple. The container
 * factory makes parsed objects and arrays come back as plain HashMap and ArrayList instances.
 */
package com.draviria.remote.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonUtil {

    private static org.json.simple.parser.ContainerFactory containerFactory = new org.json.simple.parser.ContainerFactory() {
        @Override
        public List creatArrayContainer() {
            return new ArrayList<>();
        }

        @Override
        public Map createObjectContainer() {
            return new HashMap<>();
        }
    };

    static String toJson(Map<String, Object> request) {
        return org.json.simple.JSONValue.toJSONString(request);
    }

    public static Map<String, Object> fromJson(String json) {
        if (json != null) {
            try {
                org.json.simple.parser.JSONParser jsonParser = new org.json.simple.parser.JSONParser();
                return (Map<String, Object>) jsonParser.parse(json, containerFactory);
            } catch (ClassCastException | org.json.simple.parser.ParseException e) {
                // NOP
            }
        }
        // Null input, malformed text, or a top level that is not an object (such as "[1]") all end
        // here. Callers therefore always get a fresh, mutable empty map and never null.
        return containerFactory.createObjectContainer();
    }

}
