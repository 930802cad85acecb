/*
 * Keeps local library tables in step with a sync server by pulling server changes and pushing
 * local edits, one table at a time. Every sync job goes through a single-thread executor, so
 * tables are handled one after another in the order they are submitted. A pull pages through
 * UpdateV2 responses, deletes rows, and applies updated rows inside a transaction with up to 10
 * retry rounds. A push sends the rows flagged as modified to Commit, then writes the returned ids
 * and version into the versions table. Both sides share the per-table version kept in preferences
 * under "version_table_<type>", and both report "processed/total" progress to the listener through
 * the handler.
 */
package com.valrovo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.valrovo.account.LoginState;
import com.valrovo.net.VolleySingleton;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.Highlight;
import com.valrovo.reader.engine.storage.LibraryDatabase;
import com.valrovo.reader.gui.logic.DeviceIdProvider;
import com.valrovo.user_v2.ServerConfig;

import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * There is one instance per process, obtained through getInstance. Fields with no modifier are
 * package-visible, so the helper objects built with this manager in the constructor and in the
 * submit calls can reach them.
 */
public final class SyncManager {

    /**
     * Created lazily by getInstance from the application context.
     */
    private static SyncManager         instance;
    /**
     * Set by setViews; syncNow writes the syncing text into it only when it is non-null.
     */
    public        TextView             statusView;
                  View                 view;
                  /**
                   * Each SyncJob receives the listener value current at submit time, so calling
                   * setListener later does not change jobs that are already queued.
                   */
                  SyncListener         listener;
                  /**
                   * Has one worker thread, so queued jobs never overlap. reset replaces it with a
                   * fresh pool.
                   */
                  ExecutorService      executor;
    private       Runnable             pendingTask;
                  SyncRunner           syncRunner;
                  Subscriber<String>   resultCallback;
                  Context              context;
    /**
     * Holds the last known server version of each table under "version_table_<tableType>".
     */
    final         SharedPreferences    prefs;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, so the
     * first getInstance call must happen on a thread that has a looper; progress updates run on
     * that thread.
     */
    final         Handler              handler;

    private SyncManager(Context context){
        this.executor = Executors.newFixedThreadPool(1);
        this.pendingTask = new PendingTask(this);
        this.syncRunner = new SyncRunner(this);
        this.resultCallback = new ResultCallback(this);
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.handler = new Handler();
    }

    /**
     * Returns 0 for a table that was never synced, so its first pull asks the server for
     * everything from version 0.
     */
    private int getStoredVersion(int tableType){
        return this.prefs.getInt("version_table_" + tableType, 0);
    }

    // Applies the rows received from the server; rows that could not be applied are returned so they can be retried.
    final JSONArray syncRows(JSONArray rows, int tableType, SQLiteDatabase db, SyncTable syncTable, int version, int processed, int total){
        // Collects the rows whose handler returned non-null; the caller passes this list back in
        // for the next retry round.
        JSONArray markedRows = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                int serverId = row.getInt("ScopeId");
                String deviceId = row.getString("Device");
                // Content is a JSON array string. Index 1 is the operation, 1 when null; index 3
                // is the modified flag, 0 when null; every element from index 4 on is a parameter
                // for the handler.
                JSONArray arr = new JSONArray(row.getString("Content"));
                if (!arr.isNull(0)) {
                    arr.getInt(0);
                }
                int op;
                if (arr.isNull(1)) {
                    op = 1;
                } else {
                    op = arr.getInt(1);
                }
                if (!arr.isNull(2)) {
                    arr.getInt(2);
                }
                int modified = arr.isNull(3) ? 0 : arr.getInt(3);

                JSONArray params = new JSONArray();
                // For example, Content "[7,1,3,1,\"a\",5]" gives op 1, modified 1 and params
                // ["a",5].
                for (int k = 4; k < arr.length(); k++) {
                    params.put(arr.get(k));
                }
                // When op is 1 the handler is chosen by table type: 0 highlights, 1 notes, 2
                // favourite books, 3 books, 4 last search, 5 note category, 6 the other note
                // category table. Any other op or type gives null.
                SyncTable rowTable = tableType == 0 && op == 1 ? new HighlightsSyncTask() : (tableType == 1 && op == 1 ? new NotesSyncTask() : (tableType == 3 && op == 1 ? new BooksSyncTask() : (tableType == 2 && op == 1 ? new FavBooksSyncTask() : (tableType == 4 && op == 1 ? new LastSearchSyncTask() : (tableType == 5 && op == 1 ? new NoteCategorySyncTask() : (tableType == 6 && op == 1 ? new NoteCategoryOtherSyncTask() : null))))));
                // A non-null result means the row could not be applied yet. It goes into the
                // returned list and is tried again in the next round. A row with no handler (an
                // operation other than 1) is passed over.
                if (rowTable != null && rowTable.apply(params, db, serverId, version, modified, deviceId) != null) {
                    markedRows.put(row);
                } else {
                    // processed is a local copy, so these increments never reach the caller; the
                    // caller adds the page size itself after all rounds. Starting from 20, the
                    // tenth applied row makes it 30 and triggers an update showing "30/total".
                    ++processed;
                    if (processed % 10 == 0) {
                        this.showProgress(processed + "/" + total, syncTable);
                    }
                    // Clears the modified flag and stores the pulled version, so the next push
                    // does not send this row back.
                    db.execSQL("update versions set modified = 0, version = " + version + " where table_type = "
                            + syncTable.getTableType() + " and server_id = " + serverId);
                }
            } catch (JSONException e) {
                // A malformed row is logged and dropped. It is not added to markedRows, so it is
                // never retried.
                e.printStackTrace();
            }
        }

        return markedRows;
    }

    private Observable<String> buildSyncObservable(SyncTable syncTable){
        // Wraps one table's sync in an Observable so syncAll can chain the tables with concat.
        return Observable.create(new TableSubscribe(this, syncTable));
    }

    public static void startSync(Context context, int tableType, int id){
        // Queues behind any sync jobs already waiting on the shared executor.
        getInstance().executor.submit(new StartSyncTask(context, tableType, id));
    }

    // Downloads the server changes of one table and applies them to the local database.
    static void pullTable(SyncManager manager, SyncTable syncTable) {
        // Nothing is pulled while logged out, and no version is changed.
        if (new LoginState(manager.context).isLoggedIn()) {
            SQLiteDatabase db = LibraryDatabase.getInstance(manager.context).getWritableDatabase();
            String url = ServerConfig.BASE_URL + "/api/sync/UpdateV2";
            int tableType = syncTable.getTableType();
            // The request sends the same clientVersion for every page; between pages only
            // lastScopeId moves forward.
            int clientVersion = manager.getStoredVersion(tableType);
            try {
                int total = 0;
                int processed = 0;
                boolean changed = false;
                int lastScopeId = 0;
                int version;
                boolean remained;
                // Each response gives a lastScopeId that the next request sends back. The loop
                // continues while the server reports remained as true.
                do {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("clientVersion", clientVersion);
                        body.put("tableType", tableType);
                        body.put("rows", new JSONArray());
                        body.put("session", LoginState.getSession(manager.context));
                        body.put("lastScopeId", lastScopeId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, future, future);
                    RequestQueue queue = VolleySingleton.getInstance(manager.context).getRequestQueue();
                    request.setRetryPolicy(VolleySingleton.getRetryPolicy());
                    queue.add(request);
                    // Blocks the executor thread until Volley delivers. A network failure arrives
                    // as an ExecutionException and falls to the outer catch, so no version is
                    // stored.
                    JSONObject response = future.get();
                    JSONArray deletedIds = response.getJSONArray("deletedIds");
                    JSONArray updateRows = response.getJSONArray("updateRows");
                    version = response.getInt("version");
                    lastScopeId = response.getInt("lastScopeId");
                    remained = response.getBoolean("remained");
                    // total is taken from the first page that reports a non-zero value and then
                    // kept for the rest of the pages.
                    if (total == 0) {
                        total = response.getInt("total");
                    }
                    manager.showProgress(processed + "/" + total, syncTable);
                    // Deletions are applied before the version check and outside the transaction
                    // below.
                    syncTable.deleteRows(db, deletedIds);
                    // The server is older than the local copy: mark the newer local rows as modified and stop.
                    if (version < clientVersion) {
                        LibraryDatabase.getInstance(MyApplication.appContext).getDatabase()
                                .execSQL("update versions set version = ? , modified = 1 where table_type = ? and version > ?",
                                        new String[]{String.valueOf(version), String.valueOf(tableType), String.valueOf(version)});
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                                .putInt("version_table_" + tableType, version).commit();
                        return;
                    }
                    int attempts = 0;
                    try {
                        db.beginTransaction();
                        // Retry the rows that could not be applied, at most 10 rounds.
                        JSONArray pending = updateRows;
                        // For example, 5 rows where 2 fail leave 2 rows pending for the second
                        // round. Rows still pending after 10 rounds stay unapplied, but the
                        // transaction is still committed.
                        while (pending != null && pending.length() > 0 && attempts < 10) {
                            pending = manager.syncRows(pending, tableType, db, syncTable, version, processed, total);
                            attempts++;
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrowing after endTransaction rolls back this page. The outer catch
                        // then ends the pull before the version is stored.
                        throw e;
                    } finally {
                        db.endTransaction();
                    }
                    // Counts every row of the page, including rows that stayed unapplied.
                    processed += updateRows.length();
                    manager.showProgress(processed + "/" + total + " ", syncTable);
                    changed = changed || deletedIds.length() > 0 || updateRows.length() > 0;
                } while (remained);
                // These hooks run once, after the last page, and only for books (3) and highlights
                // (0).
                if (syncTable.getTableType() == 3) {
                    Book.onSynced();
                }
                if (syncTable.getTableType() == 0) {
                    Highlight.onSynced(db);
                }
                // Stores the version from the last page, which the next pull sends as
                // clientVersion.
                manager.prefs.edit().putInt("version_table_" + tableType, version).commit();
                // Broadcasts go out only if some page had deletions or updates. Types 1, 5 and 6
                // share the notes action, type 3 sends the book list action, and types 0, 2 and 4
                // send nothing.
                if (changed) {
                    int type = syncTable.getTableType();
                    if (type == 1) {
                        manager.context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
                    }
                    if (type == 3) {
                        manager.context.sendBroadcast(new Intent("com.valrovo.action_change_book_list"));
                    }
                    if (type == 5) {
                        manager.context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
                    }
                    if (type == 6) {
                        manager.context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static entry point that lets the helper classes reach the private showProgress.
     */
    static void updateProgress(SyncManager manager, String progress, SyncTable syncTable) {
        manager.showProgress(progress, syncTable);
    }

    private void showProgress(String progress, SyncTable syncTable) {
        int titleRes = R.string.sync_books;
        // A "0/0" count, for a table with nothing to sync, is shown as an empty string.
        if (progress != null && progress.equalsIgnoreCase("0/0")) {
            progress = "";
        }
        // Type 3 and any unlisted type keep the books title.
        switch (syncTable.getTableType()) {
            case 0:
                titleRes = R.string.sync_highlights;
                break;
            case 1:
                titleRes = R.string.sync_notes;
                break;
            case 2:
                titleRes = R.string.sync_fav_books;
                break;
            case 4:
                titleRes = R.string.sync_last_search;
                break;
            case 5:
                titleRes = R.string.sync_note_category;
                break;
            case 6:
                titleRes = R.string.sync_note_category;
                break;
            default:
                break;
        }
        String title = context.getString(titleRes);
        if (listener != null) {
            // The update runs on the handler's thread. It is skipped entirely when no listener is
            // set.
            handler.post(new ProgressUpdate(this, title, progress));
        }
    }

    /**
     * For each server id the server reported as updated, it clears the modified flag and stores
     * the new version.
     */
    private void markVersions(JSONArray serverIds, int tableType, int version) throws JSONException {
        SQLiteDatabase db = LibraryDatabase.getInstance(context).getDatabase();
        for (int i = 0; i < serverIds.length(); i++) {
            int serverId = serverIds.getInt(i);
            db.execSQL("update versions set modified = 0, version = ? where table_type = ? and server_id = ?",
                    new String[]{String.valueOf(version), String.valueOf(tableType), String.valueOf(serverId)});
        }
    }

    /**
     * Returns true only for a row that was created on this device and still exists locally. In
     * that case it links the row's local id to serverId through applyServerIds.
     */
    public static boolean recordDeletion(int localId, String deviceId, int serverId, int tableType, int version, String tableName) throws JSONException {
        String localDeviceId = URLEncoder.encode(DeviceIdProvider.getDeviceId(MyApplication.appContext));
        // A non-negative localId, an empty device id, or a device id that differs from the local
        // one (compared case-insensitively, the local one URL-encoded) returns false without
        // touching the database.
        if (localId >= 0 || TextUtils.isEmpty(localDeviceId) || TextUtils.isEmpty(deviceId) || !localDeviceId.toLowerCase().equals(deviceId.toLowerCase())) {
            return false;
        }
        // The local id is stored negated, so a localId of -15 looks up _id 15.
        Cursor itemCursor = LibraryDatabase.getDefaultInstance().getDatabase().rawQuery("select count(*) from " + tableName + " where _id = " + Math.abs(localId), null);
        // A count that is not zero means the local row still exists. A query that returns no row
        // is treated the same way.
        if (!itemCursor.moveToFirst() || itemCursor.getInt(0) != 0) {
            itemCursor.close();
            JSONArray arrayData = new JSONArray();
            arrayData.put(localId);
            arrayData.put(serverId);
            JSONArray scopeArray = new JSONArray();
            scopeArray.put(arrayData);
            // The pair [localId, serverId] has a negative first element, so applyServerIds matches
            // versions.id = 15 and sets its server_id.
            applyServerIds(scopeArray, tableType, version);
            return true;
        }
        itemCursor.close();
        return false;
    }

    public static SyncManager getInstance(){
        if(instance == null) {
            instance = new SyncManager(MyApplication.appContext);
        }

        return instance;
    }

    public static void startPush(Context context, int tableType, int id){
        // Queues a push behind any jobs already waiting on the shared executor.
        getInstance().executor.submit(new StartPushTask(context, tableType, id));
    }

    // Uploads the locally modified rows of one table and stores the ids and version returned by the server.
    static void pushTable(SyncManager manager, SyncTable syncTable) throws InterruptedException, ExecutionException {
        if (new LoginState(manager.context).isLoggedIn()) {
            SQLiteDatabase db = LibraryDatabase.getInstance(manager.context).getDatabase();
            int clientVersion = manager.getStoredVersion(syncTable.getTableType());
            // Returns the rows to upload. Every column is sent as a string, in column order.
            Cursor cursor = syncTable.queryModified(db);
            JSONArray rows = new JSONArray();
            JSONArray globalIds = new JSONArray();
            if (cursor.moveToFirst()) {
                do {
                    JSONArray row = new JSONArray();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.put(cursor.getString(i));
                    }
                    rows.put(row);
                    // A value of -1 means the table has no global id column; otherwise globalIds
                    // holds one entry per uploaded row, in row order.
                    if (syncTable.getGlobalIdColumn() != -1) {
                        globalIds.put(cursor.getString(syncTable.getGlobalIdColumn()));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // When no rows are modified, no request is sent and the stored version stays the same.
            if (rows.length() != 0) {
                String url = ServerConfig.BASE_URL + "/api/sync/Commit";
                JSONObject body = new JSONObject();
                try {
                    body.put("clientVersion", clientVersion);
                    body.put("rows", rows);
                    body.put("tableType", syncTable.getTableType());
                    body.put("session", LoginState.getSession(manager.context));
                    body.put("globalIds", globalIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, future, future);
                request.setRetryPolicy(VolleySingleton.getRetryPolicy());
                VolleySingleton.getInstance(manager.context).getRequestQueue().add(request);
                // Blocks until the response arrives. Failures propagate to the caller as the
                // declared exceptions.
                JSONObject response = future.get();
                try {
                    db.beginTransaction();
                    JSONArray newIds = response.getJSONArray("newIds");
                    JSONArray updatedIds = response.getJSONArray("updatedIds");
                    int version = response.getInt("version");
                    // The preference is written inside the try, so a failure in a later step rolls
                    // back the database rows but keeps the new version.
                    manager.prefs.edit().putInt("version_table_" + syncTable.getTableType(), version).commit();
                    applyServerIds(newIds, syncTable.getTableType(), version);
                    manager.markVersions(updatedIds, syncTable.getTableType(), version);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Response parsing failures are logged and not rethrown.
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Each element is a pair [scopeId, itemId]. A positive scopeId matches versions.server_id;
     * zero or a negative value matches versions.id by its absolute value. The matched row gets
     * server_id set to itemId, the new version, and modified 0.
     */
    private static void applyServerIds(JSONArray scopeIds, int tableType, int version) throws JSONException {

        SQLiteDatabase db = LibraryDatabase.getDefaultInstance().getDatabase();

        for(int i=0; i < scopeIds.length(); i++){
            Object obj = scopeIds.get(i);
            if(!(obj instanceof JSONArray)){
                // A non-array element stops processing. Entries before it have already been
                // updated.
                throw new JSONException("JSONArray["+ i +"] is not a JSONArray.");
            }
            JSONArray scopeIdArr = (JSONArray)obj;
            // A positive id is a server id, a negative one a local id.
            boolean isServerId = scopeIdArr.getInt(0) > 0;
            int scopeId = Math.abs(scopeIdArr.getInt(0));
            int itemId = scopeIdArr.getInt(1);
            ContentValues value = new ContentValues();
            value.put("version", version);
            value.put("modified", "0");
            value.put("server_id", itemId);
            int affected;
            if(isServerId){
                affected = db.update("versions", value, "table_type = " + tableType + " and server_id = " + scopeId, null);
            }
            else{
                affected = db.update("versions", value, "table_type = " + tableType + " and id = " + scopeId, null);
            }
            // When no versions row matched, the table type, id, item id and version are passed to
            // DeletionRecorder.record.
            if(affected == 0){
                DeletionRecorder.record(tableType, scopeId, itemId, version);
            }
        }
    }

    public final void reset(){
        // shutdownNow interrupts the running job and discards the queued ones. The new pool lets
        // later submissions work.
        this.executor.shutdownNow();
        this.executor = Executors.newFixedThreadPool(1);
        if(this.syncRunner != null){
            SyncRunner.stop(syncRunner);
        }
    }

    public final void setViews(View view, TextView statusView){
        this.view = view;
        this.statusView = statusView;
    }

    public final void setListener(SyncListener listener){
        this.listener = listener;
    }

    /**
     * Dispatches on a fully qualified class name, and does nothing while logged out or when the
     * name matches no branch. Highlights and favourite books first queue a books sync. Note
     * categories go through fetchCount instead of the executor.
     */
    public final void syncByClassName(String className){
        if(new LoginState(MyApplication.appContext).isLoggedIn()){
            if(!TextUtils.isEmpty(className)){
                if(className.equals(BooksSyncTask.class.getName())){
                    this.executor.submit(new SyncJob(this, new StatusUpdateTask(this, context.getString(R.string.sync_books)), new BooksSyncTask(), listener));
                }
                if(className.equals(HighlightsSyncTask.class.getName())){
                    this.executor.submit(new SyncJob(this, this.resultCallback, new BooksSyncTask(), listener));
                    this.executor.submit(new SyncJob(this, new StatusUpdateTask(this, context.getString(R.string.sync_highlights)), new HighlightsSyncTask(), listener));
                }
                if(className.equals(NotesSyncTask.class.getName())){
                    this.executor.submit(new SyncJob(this, new StatusUpdateTask(this, context.getString(R.string.sync_notes)), new NotesSyncTask(), listener));
                }
                if(className.equals(FavBooksSyncTask.class.getName())){
                    this.executor.submit(new SyncJob(this, this.resultCallback, new BooksSyncTask(), listener));
                    this.executor.submit(new SyncJob(this, new StatusUpdateTask(this, context.getString(R.string.sync_fav_books)), new FavBooksSyncTask(), listener));
                }
                if(className.equals(LastSearchSyncTask.class.getName())){
                    this.executor.submit(new SyncJob(this, new StatusUpdateTask(this, context.getString(R.string.sync_last_search)), new LastSearchSyncTask(), listener));
                }
                if(className.equals(NoteCategorySyncTask.class.getName())){
                    this.fetchCount(new StatusUpdateTask(this, context.getString(R.string.sync_note_category)));
                }
                if(className.equals(NoteCategoryOtherSyncTask.class.getName())){
                    this.executor.submit(new SyncJob(this, new StatusUpdateTask(this, context.getString(R.string.sync_note_category)), new NoteCategoryOtherSyncTask(), listener));
                }
            }
        }
    }

    public final void syncAll(Subscriber<String> resultCallback){
        // concat subscribes to each stage only after the previous one completes, in this order:
        // books, highlights, notes, favourite books, last search, the SyncAllSubscribe stage, then
        // the other note category table. An error from any stage ends the chain.
        Observable.concat(this.buildSyncObservable(new BooksSyncTask()), this.buildSyncObservable(new HighlightsSyncTask()), this.buildSyncObservable(new NotesSyncTask()), this.buildSyncObservable(new FavBooksSyncTask()), this.buildSyncObservable(new LastSearchSyncTask()), Observable.create(new SyncAllSubscribe(this)), this.buildSyncObservable(new NoteCategoryOtherSyncTask())).subscribe(resultCallback);
    }

    public final void fetchCount(Subscriber<String> resultCallback){
        new FetchCountSubscriber(this, resultCallback).start();
    }

    public final void syncNow(){
        if(new LoginState(this.context).isLoggedIn()) {
            if (this.statusView != null) {
                this.statusView.setText(R.string.syncing);
            }

            // The runner is started before the jobs are queued. reset stops it again.
            SyncRunner.start(syncRunner);
            this.executor.submit(new SyncJob(this, this.resultCallback, new BooksSyncTask(), listener));
            this.executor.submit(new SyncJob(this, this.resultCallback, new HighlightsSyncTask(), listener));
            this.executor.submit(new SyncJob(this, this.resultCallback, new NotesSyncTask(), listener));
            this.executor.submit(new SyncJob(this, this.resultCallback, new FavBooksSyncTask(), listener));
            this.executor.submit(new SyncJob(this, this.resultCallback, new LastSearchSyncTask(), listener));
            // fetchCount is not submitted to the executor, unlike the jobs around it.
            this.fetchCount(this.resultCallback);
            this.executor.submit(new SyncJob(this, new ProgressObserver(this), new NoteCategoryOtherSyncTask(), listener));
        }
    }
}
