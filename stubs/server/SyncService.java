// Stand-in for the library server's sync API (/api/sync/Commit and /api/sync/UpdateV2): per table, the rows pushed with
// their server ids, the device that pushed them, versions and deletions; pulls answered in pages.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SyncService {

    static final int PAGE = 50;

    private static final class Row {
        String content, device, global;
        int version;
        boolean deleted;
    }

    // One account's synced data: per table type, its rows by server id and its version.
    private static final class Store {
        final List<TreeMap<Integer, Row>> tables = new ArrayList<>();
        final int[] versions = new int[7];

        Store() {
            for (int i = 0; i < 7; i++) {
                tables.add(new TreeMap<>());
            }
        }
    }

    private final LibraryServer server;
    private final Map<String, Store> stores = new HashMap<>();
    private int nextId = 1;

    SyncService(LibraryServer server) {
        this.server = server;
    }

    String handle(String path, String body) {
        try {
            JSONObject in = new JSONObject(body), out = new JSONObject();
            String session = in.optString("session");
            String account = server.accountOf(session);
            if (account == null) {
                return out.put("error", "session").toString();
            }
            Store store = stores.computeIfAbsent(account, a -> new Store());
            int[] versions = store.versions;
            int type = in.getInt("tableType");
            int clientVersion = in.getInt("clientVersion");
            TreeMap<Integer, Row> table = store.tables.get(type);
            if (path.endsWith("/Commit")) {
                commit(in, out, table, ++versions[type], server.deviceOf(session));
                // A client that missed other commits keeps its version, so its next pull fetches them.
                return out.put("version", clientVersion == versions[type] - 1 ? versions[type] : clientVersion).toString();
            }
            int last = in.optInt("lastScopeId"), lastSent = last, total = 0;
            boolean remained = false;
            JSONArray updateRows = new JSONArray(), deletedIds = new JSONArray();
            for (Map.Entry<Integer, Row> e : table.entrySet()) {
                Row r = e.getValue();
                if (r.version > clientVersion && r.deleted && last == 0) {
                    deletedIds.put(e.getKey());
                } else if (r.version > clientVersion && !r.deleted) {
                    total++;
                    if (e.getKey() > last && updateRows.length() == PAGE) {
                        remained = true;
                    } else if (e.getKey() > last) {
                        updateRows.put(new JSONObject().put("ScopeId", e.getKey()).put("Device", r.device).put("Content", r.content));
                        lastSent = e.getKey();
                    }
                }
            }
            return out.put("updateRows", updateRows).put("deletedIds", deletedIds).put("version", versions[type])
                    .put("lastScopeId", lastSent).put("remained", remained).put("total", total).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    // Each row is [scope id, operation, version, modified, values...]: a positive scope id is a server id, a negative one
    // a new row; operation 2 deletes. New rows with the global id of a stored row take that row's id.
    private void commit(JSONObject in, JSONObject out, TreeMap<Integer, Row> table, int version, String device) throws JSONException {
        JSONArray rows = in.getJSONArray("rows"), globals = in.optJSONArray("globalIds"), newIds = new JSONArray(), updatedIds = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            int scope = row.getInt(0);
            String global = globals == null ? null : globals.optString(i, null);
            Row r = table.get(scope);
            if (row.getInt(1) == 2) {
                if (r != null) {
                    r.deleted = true;
                    r.version = version;
                    updatedIds.put(scope);
                }
                continue;
            }
            if (r == null) {
                int id = nextId;
                for (Map.Entry<Integer, Row> e : table.entrySet()) {
                    if (global != null && !e.getValue().deleted && global.equals(e.getValue().global)) {
                        id = e.getKey();
                    }
                }
                if (id == nextId) {
                    table.put(nextId++, new Row());
                }
                r = table.get(id);
                newIds.put(new JSONArray().put(scope).put(id));
            } else {
                updatedIds.put(scope);
            }
            r.content = row.toString();
            r.device = device;
            r.global = global;
            r.version = version;
            r.deleted = false;
        }
        out.put("newIds", newIds).put("updatedIds", updatedIds);
    }
}
