// Stand-in for the obfuscated JSON library: a JSON array over org.json.JSONArray.
package org.a;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class a_2 {
    final JSONArray arr;

    public a_2() {
        arr = new JSONArray();
    }

    a_2(JSONArray arr) {
        this.arr = arr;
    }

    public a_2(String json) throws b_2 {
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    // Stand-ins go into org.json as the values they wrap; a list becomes a JSON array.
    static Object in(Object v) {
        return v instanceof a_2 ? ((a_2) v).arr : v instanceof c ? ((c) v).o : v instanceof List ? new JSONArray((List<?>) v) : v;
    }

    public int a() {
        return arr.length();
    }

    public Object a(int i) throws b_2 {
        try {
            Object v = arr.get(i);
            return v instanceof JSONArray ? new a_2((JSONArray) v) : v instanceof JSONObject ? new c((JSONObject) v) : v;
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public int b(int i) throws b_2 {
        try {
            return arr.getInt(i);
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public c c(int i) throws b_2 {
        try {
            return new c(arr.getJSONObject(i));
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public boolean f(int i) {
        return arr.isNull(i);
    }

    public a_2 a(Object v) {
        arr.put(in(v));
        return this;
    }

    public a_2 h(int v) {
        arr.put(v);
        return this;
    }
}
