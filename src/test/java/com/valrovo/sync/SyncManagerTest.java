/*
 * Runs the sync manager against a LibraryServer started before each test and stopped after it,
 * reached over HTTP at HOST. Helpers act as another device: they open a session, push rows with
 * the Commit call, and read what this device sent through UpdateV2. The tests cover local changes
 * queued in the versions table, push and pull, and syncNow's order and status views. They also
 * cover how reset drops queued work. drain queues an empty task on the manager's executor and
 * waits for it, letting queued sync work finish before the checks.
 */
package com.valrovo.sync;

import static com.valrovo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.valrovo.TestSupport;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.Highlight;
import com.valrovo.reader.engine.storage.LibraryDatabase;
import com.valrovo.reader.gui.logic.DeviceIdProvider;
import com.valrovo.user.UserAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import rx.Subscriber;

import server.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    static final String HOST = "http://www.library.example/";
    final Application app = RuntimeEnvironment.getApplication();
    LibraryServer server;
    LibraryDatabase db;
    SQLiteDatabase sql;
    SyncManager m;
    JSONObject login;
    /**
     * Each entry is "title|progress" as reported to the listener.
     */
    final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Clears the preferences file of that name, so no stored state carries over between tests.
        app.getSharedPreferences("last_config.xml", 0).edit().clear().commit();
        db = LibraryDatabase.getInstance(app);
        sql = db.getDatabase();
        m = SyncManager.getInstance();
        m.setListener((title, progress) -> seen.add(title + "|" + progress));
        server = LibraryServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    long addBook(int number) {
        return db.addBook(new Book(0, "T" + number, "A", "1390", "/b/" + number, "/b/" + number + "/c.png", number,
                -1, -1, -1, "", 1, 1, null, "fa", 0, 0, 0));
    }

    /**
     * First column of the first row, with args bound as strings.
     */
    long one(String query, Object... args) {
        Cursor c = sql.rawQuery(query, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        return v;
    }

    void drain() throws Exception {
        Future<?> f = m.executor.submit(() -> {
        });
        waitFor(f::isDone);
    }

    /**
     * Runs r on a new thread and waits until it ends, so syncAll runs off the main thread.
     */
    void runOffMain(Runnable r) throws Exception {
        Thread t = new Thread(r);
        t.start();
        waitFor(() -> !t.isAlive());
    }

    /**
     * A non-null body makes the request a POST, because setDoOutput switches HttpURLConnection to
     * POST. A null body makes it a GET.
     */
    static String http(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // A session of the account on another device.
    static String session(String device) throws Exception {
        return new JSONObject(http("index.php?r=soap/login&username=ann&password=pw&deviceId=" + device, null)).getString("session");
    }

    /**
     * The extra arguments are key, value pairs added to the request body.
     */
    static JSONObject sync(String api, String session, int type, int clientVersion, JSONArray rows, Object... more) throws Exception {
        JSONObject body = new JSONObject().put("session", session).put("tableType", type).put("clientVersion", clientVersion).put("rows", rows);
        for (int i = 0; i < more.length; i += 2) {
            body.put((String) more[i], more[i + 1]);
        }
        return new JSONObject(http("api/sync/" + api, body.toString()));
    }

    // Pushes rows [scope id, operation, values from _id on] from another device; answers the server ids in order.
    static List<Integer> push(String session, int type, Object[]... rows) throws Exception {
        JSONArray a = new JSONArray(), books = new JSONArray();
        for (Object[] r : rows) {
            // globalIds gets element 6, the book number, when a row has more than six elements;
            // otherwise the scope id.
            books.put(r[r.length > 6 ? 6 : 0]);
            // Each pushed row starts with scope id, operation, 0 and 1, followed by the values
            // from r[2] on.
            JSONArray row = new JSONArray().put(r[0]).put(r[1]).put(0).put(1);
            for (int i = 2; i < r.length; i++) {
                // Values go as strings, and null as JSON null.
                row.put(r[i] == null ? JSONObject.NULL : String.valueOf(r[i]));
            }
            a.put(row);
        }
        JSONObject answer = type == 3 ? sync("Commit", session, type, 0, a, "globalIds", books) : sync("Commit", session, type, 0, a);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < answer.getJSONArray("newIds").length(); i++) {
            // Each newIds entry is a pair, and its second element is the server id.
            ids.add(answer.getJSONArray("newIds").getJSONArray(i).getInt(1));
        }
        return ids;
    }

    /**
     * Counts live Volley dispatcher threads, so the pull test can check that no new request queue
     * was started.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /**
     * Registers the account on the server under this device's id, logs in, waits for the
     * callback's JSON, then loads the account from it.
     */
    void signIn() throws Exception {
        http("index.php?r=soap/register&email=ann&password=pw&name=Ann&deviceId=" + DeviceIdProvider.getDeviceId(app), null);
        UserAccount.getInstance(app).login("ann", "pw", (code, json) -> login = json);
        waitFor(() -> login != null);
        UserAccount.getInstance(app).loadFromJson(login);
    }

    static Highlight highlight(long id, long bookId) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number",
                "description_text", "description_title", "note", "page_in_book", "related_id", "ref"});
        c.addRow(new Object[]{id, bookId, 1, 5, 2, 0, "t", "d", "n", "1", 0, null});
        c.moveToFirst();
        return new Highlight(c);
    }

    @Test
    public void localChangesAreMarkedForThePushAndNothingIsSentWhileLoggedOut() throws Exception {
        long b = addBook(10);
        Book book = db.getBookById(b);
        book.setReaderInfo(0, 0, 7, 0, 1);
        db.updateBook(book);
        db.setFavorite("10", true);
        long h = db.addHighlight(highlight(0, b), true);
        // Marks highlight h as already pushed, with version 4 and server id 77, so deleting it
        // must queue a delete.
        sql.execSQL("insert into versions values (0, ?, 4, 0, 77)", new Object[]{h});
        db.deleteHighlight(highlight(h, b), true);
        TextView status = new TextView(app);
        m.setViews(null, status);
        m.syncNow();
        // While logged out, syncNow leaves the status text empty.
        assertEquals("", status.getText().toString());
        drain();
        // The book's row is queued as modified and has no server id yet.
        assertEquals(1, one("select count(*) from versions where table_type = 3 and id = ? and modified = 1 and server_id is null", b));
        Cursor c = new BooksSyncTask().queryModified(sql);
        assertTrue(c.moveToFirst());
        // A row without a server id has -b as its scope id. Operation 1 follows, then 0 and 1,
        // then local id b, and column 21 holds the stored page 7.
        assertEquals(Arrays.asList(-b, 1L, 0L, 1L, b, 7L), Arrays.asList(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(21)));
        assertEquals("10", c.getString(new BooksSyncTask().getGlobalIdColumn()));
        c = new HighlightsSyncTask().queryModified(sql);
        assertTrue(c.moveToFirst());
        // The deleted highlight is sent under server id 77 with operation 2 and version 4. It
        // appears once, although it was both added and deleted.
        assertEquals(Arrays.asList(77L, 2L, 4L, 1L, h), Arrays.asList(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)));
        assertEquals(1, c.getCount());
    }

    @Test
    public void pushSendsNewChangedAndDeletedRowsAndStoresTheIds() throws Exception {
        signIn();
        long b1 = addBook(10), b2 = addBook(20);
        db.setFavorite("10", true);
        drain();
        // Both books were pushed and got server ids, including book 10 after its favourite flag
        // changed.
        assertEquals(2, one("select count(*) from versions where table_type = 3 and server_id > 0 and modified = 0"));
        long s2 = one("select server_id from versions where table_type = 3 and id = ?", b2);
        Book book = db.getBookById(b1);
        book.setReaderInfo(0, 0, 9, 0, 1);
        db.updateBook(book);
        db.deleteBook(b2, 20, true);
        drain();
        // After the second push nothing is left marked modified.
        assertEquals(0, one("select count(*) from versions where modified = 1"));
        // Another device pulling the books table sees one updated row, for book 10, and book 20's
        // server id among deletedIds.
        JSONObject seenElsewhere = sync("UpdateV2", session("dev2"), 3, 0, new JSONArray());
        assertEquals(1, seenElsewhere.getJSONArray("updateRows").length());
        JSONArray content = new JSONArray(seenElsewhere.getJSONArray("updateRows").getJSONObject(0).getString("Content"));
        // Content fields 5, 18 and 21 hold the title, "1" and the new page 9.
        assertEquals(Arrays.asList("T10", "1", "9"), Arrays.asList(content.getString(5), content.getString(18), content.getString(21)));
        assertEquals(s2, seenElsewhere.getJSONArray("deletedIds").getInt(0));
    }

    @Test
    public void pullBringsEachTableFromAnotherDevice() throws Exception {
        signIn();
        long local = addBook(500);
        db.saveSearch("mine");
        drain();
        String other = session("dev2");
        // 61 books, more than one page. The last has number 500, the same as this device's own
        // book.
        Object[][] books = new Object[61][];
        for (int i = 0; i < 61; i++) {
            // Each row is scope id, operation 1, version i + 1, title, dir, cover and book number.
            books[i] = new Object[]{-(i + 1), 1, i + 1, "B" + i, "/b", "/c", i < 60 ? 100 + i : 500};
        }
        List<Integer> bookIds = push(other, 3, books);
        // The highlight names its book by number 500, so it must land on this device's local book.
        push(other, 0, new Object[]{-1, 1, 1, 3, 0, 9, 2, "title", "text", "note", "1", 0, null, 500});
        int note = push(other, 1, new Object[]{-1, 1, 1, 5, 5, "Note", "body"}).get(0);
        // The favourite link uses the server ids of the first two pushed books.
        push(other, 2, new Object[]{-1, 1, 1, bookIds.get(0), bookIds.get(1)});
        // A row with another operation than 1 is passed over; the rest of its page is applied.
        push(other, 4, new Object[]{-1, 1, 1, 9, 1, "theirs"}, new Object[]{-2, 3, 1, 9, 1, "other"});
        // Pushes child first with a null parent, then parent, then updates child to point at
        // parent's server id.
        int child = push(other, 5, new Object[]{-1, 1, 1, null, "child"}).get(0);
        int parent = push(other, 5, new Object[]{-2, 1, 2, 0, "parent"}).get(0);
        push(other, 5, new Object[]{child, 1, 1, parent, "child"});
        // Links parent label to the pushed note.
        push(other, 6, new Object[]{-1, 1, 1, parent, note, 5});
        List<String> done = new ArrayList<>();
        long dispatchers = volleyThreads();
        runOffMain(() -> m.syncAll(new Subscriber<String>() {
            @Override
            public void onNext(String table) {
                done.add(table);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onCompleted() {
            }
        }));
        // Runs work posted to the main looper by the sync.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Every page goes through the app's one request queue: no new dispatcher threads.
        assertEquals(dispatchers, volleyThreads());
        // Books come first, then tables 0, 1, 2, 4, 5 and 6 in order.
        assertEquals(Arrays.asList(SyncTable.TABLES[3], SyncTable.TABLES[0], SyncTable.TABLES[1], SyncTable.TABLES[2],
                SyncTable.TABLES[4], SyncTable.TABLES[5], SyncTable.TABLES[6]), done);
        // The book this device pushed with the same number is the same server row: updated here, not doubled.
        assertEquals(one("select server_id from versions where table_type = 3 and id = ?", local), (long) bookIds.get(60));
        // 60 new books plus the local one, which was updated rather than added again.
        assertEquals(61, one("select count(*) from books"));
        assertEquals(1, one("select count(*) from books where title = 'B60'"));
        // Progress is reported per page and at the end, from 0/61 to 61/61.
        assertTrue(seen.containsAll(Arrays.asList("Syncing books|0/61", "Syncing books|10/61", "Syncing books|60/61", "Syncing books|61/61 ")));
        long b100 = one("select _id from books where book_number = 100"), b101 = one("select _id from books where book_number = 101");
        assertEquals(local, one("select book_id from highlight where note = 'note'"));
        // The favourite link was mapped from server ids to the local ids of books 100 and 101.
        assertEquals(1, one("select count(*) from fav_books where book_id = ? and fav_book = ?", b100, b101));
        // Two searches: this device's own and the pushed one with operation 1. The operation 3 row
        // was skipped.
        assertEquals(2, one("select count(*) from last_search"));
        long p = one("select _id from labels where name = 'parent'");
        assertEquals(p, one("select parent_id from labels where name = 'child'"));
        assertEquals(1, one("select count(*) from notes_labels where label_id = ? and note_id = (select _id from notes where title = 'Note')", p));
        List<String> actions = new ArrayList<>();
        shadowOf(app).getBroadcastIntents().forEach(i -> actions.add(i.getAction()));
        assertTrue(actions.containsAll(Arrays.asList("com.valrovo.action_change_book_list", "com.valrovo.action_change_notes")));

        // Deletions, and this device's own row coming back without its ids: linked, not doubled.
        sync("Commit", other, 3, 0, new JSONArray().put(new JSONArray().put(bookIds.get(0)).put(2)));
        // Removing the versions row and resetting the stored version makes the server send "mine"
        // back with no local link.
        sql.execSQL("delete from versions where table_type = 4 and id = (select _id from last_search where query = 'mine')");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("version_table_4", 0).commit();
        m.executor.submit(() -> {
            SyncManager.pullTable(m, new BooksSyncTask());
            SyncManager.pullTable(m, new LastSearchSyncTask());
        });
        drain();
        assertEquals(0, one("select count(*) from books where book_number = 100"));
        assertEquals(2, one("select count(*) from last_search"));
        // The returned search is linked to its local row, not added again, and nothing is left
        // unpushed.
        assertEquals(0, one("select count(*) from versions where table_type = 4 and (server_id is null or modified = 1)"));

        // The server is older than this device: its newer rows are marked for the next push.
        sql.execSQL("update versions set version = 1000 where table_type = 1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("version_table_1", 1000).commit();
        m.executor.submit(() -> SyncManager.pullTable(m, new NotesSyncTask()));
        drain();
        // One note gets marked modified for the next push.
        assertEquals(1, one("select count(*) from versions where table_type = 1 and modified = 1"));
        // The stored table version drops back below 1000.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getInt("version_table_1", 0) < 1000);
    }

    // The titles the listener saw, in order, without repeats (and without the categories, which syncNow runs on their own thread).
    List<String> titles(boolean categories) {
        // Keeps the first occurrence of each title, dropping categories when asked.
        List<String> titles = new ArrayList<>();
        seen.stream().map(s -> s.split("\\|")[0]).filter(t -> !titles.contains(t) && (categories || !t.contains("categories"))).forEach(titles::add);
        return titles;
    }

    @Test
    public void syncNowOrderStatusAndReset() throws Exception {
        signIn();
        View spinner = new View(app);
        TextView status = new TextView(app);
        spinner.setVisibility(View.GONE);
        m.setViews(spinner, status);
        m.syncNow();
        // The status text is set at once, before any sync work runs.
        assertEquals("Syncing…", status.getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the looper runs, the spinner is visible and animated.
        assertTrue(spinner.getVisibility() == View.VISIBLE && spinner.getAnimation() != null);
        drain();
        // When the work is done, the spinner is hidden again and the status cleared.
        waitFor(() -> spinner.getVisibility() == View.GONE && status.getText().length() == 0);
        assertEquals(Arrays.asList("Syncing books", "Syncing highlights", "Syncing notes", "Syncing favorite books", "Syncing search history"),
                titles(false));
        // Note categories are reported last.
        assertTrue(seen.get(seen.size() - 1).startsWith("Syncing note categories|"));
        seen.clear();
        m.syncByClassName(HighlightsSyncTask.class.getName());
        drain();
        // Syncing highlights on its own also syncs books, and books come first.
        assertEquals(Arrays.asList("Syncing books", "Syncing highlights"), titles(true));

        // Reset drops the push queued behind the running job: it never runs, even once that job ends.
        CountDownLatch release = new CountDownLatch(1);
        ExecutorService before = m.executor;
        // Holds the executor busy until release, so the push for the next search stays queued.
        before.submit(() -> {
            release.await();
            return null;
        });
        db.saveSearch("dropped");
        m.reset();
        release.countDown();
        before.shutdown();
        waitFor(before::isTerminated);
        // The dropped push never wrote a versions row for the search.
        assertEquals(0, one("select count(*) from versions where table_type = 4"));
        m.syncByClassName(LastSearchSyncTask.class.getName());
        drain();
        // An explicit sync of that table pushes the search, which then has a server id.
        assertEquals(1, one("select count(*) from versions where table_type = 4 and server_id > 0"));
    }
}
