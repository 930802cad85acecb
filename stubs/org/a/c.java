// Stand-in for the obfuscated JSON library: a JSON object over org.json.JSONObject.
package org.a;

import org.json.JSONException;
import org.json.JSONObject;

public final class c {
    final JSONObject o;

    public c() {
        o = new JSONObject();
    }

    c(JSONObject o) {
        this.o = o;
    }

    public c(String json) throws b_2 {
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public String g(String key) throws b_2 {
        try {
            return o.getString(key);
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public int c(String key) throws b_2 {
        try {
            return o.getInt(key);
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public boolean b(String key) throws b_2 {
        try {
            return o.getBoolean(key);
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public a_2 d(String key) throws b_2 {
        try {
            return new a_2(o.getJSONArray(key));
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    public c a(String key, Object value) throws b_2 {
        try {
            o.put(key, a_2.in(value));
            return this;
        } catch (JSONException e) {
            throw new b_2(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return o.toString();
    }
}
