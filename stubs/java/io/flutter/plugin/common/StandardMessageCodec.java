// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec: delivers values as Flutter's standard codec
// does (maps as HashMap, lists as ArrayList, whole numbers as Integer or Long past int range, fractions as Double).
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Unlike Flutter's codec, which decodes a ByteBuffer, this turns ready-made values into codec
 * shapes; a Long within int range becomes Integer (Flutter keeps Long), and Character or other
 * unsupported values pass through instead of throwing.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    public Object decodeMessage(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decodeMessage(json.opt(key)));
            }
            return map;
        }
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(decodeMessage(e.getKey()), decodeMessage(e.getValue()));
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) list.add(decodeMessage(json.opt(i)));
            return list;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(decodeMessage(o));
            return list;
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            long l = ((Number) value).longValue();
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof CharSequence) return value.toString();
        if (value instanceof Character) return value.toString();
        return value;
    }
}
