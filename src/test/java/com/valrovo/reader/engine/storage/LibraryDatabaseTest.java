/*
 * Checks the library database singleton against Robolectric's SQLite. It covers books, favourites,
 * highlights and their groups, highlight navigation, search history, messages, offline lists,
 * backup and restore, and schema upgrades. Each test starts from reset singletons and a fresh
 * instance, and keeps that instance's raw handle. The handle seeds side tables and counts rows
 * that the public methods should have written or cleared. Helpers fix every book and highlight
 * field except title, number, block, range, colour and note. Highlights are built from a one-row
 * MatrixCursor, since Highlight is constructed from a cursor.
 */
package com.valrovo.reader.engine.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.valrovo.TestSupport;
import com.valrovo.reader.engine.engine.ReaderSettings;
import com.valrovo.reader.gui.logic.CalendarDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest {

    private Application app;
    private LibraryDatabase db;
    /**
     * Raw handle of the same instance, used to seed rows and count them behind the public API.
     */
    private SQLiteDatabase sql;

    @Before
    public void setUp() throws Exception {
        // Called before getInstance so each test gets its instance from reset singletons.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = LibraryDatabase.getInstance(app);
        sql = db.getDatabase();
    }

    /**
     * Builds the book's paths from its number: number 10 gives dir /books/10 and cover
     * /books/10/cover.png. No such files exist, which is why resolveBookId later reports these
     * books as absent.
     */
    private long addBook(String title, int number) {
        return db.addBook(new Book(0, title, "author " + title, "1390", "/books/" + number, "/books/" + number + "/cover.png",
                number, -1, -1, -1, "about " + title, 1, 1, null, "fa", 0, 0, 0));
    }

    /**
     * Binds each arg as its string form, so a long id 5 is bound as "5". Passing "1" as where
     * counts every row. Table and where are spliced into the SQL text, so only literal test
     * strings go here.
     */
    private long count(String table, String where, Object... args) {
        Cursor c = sql.rawQuery("select count(*) from " + table + " where " + where,
                Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
        // A count(*) query always yields exactly one row, so no emptiness check is needed.
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /**
     * The cursor's column names are the ones the constructor reads. Text, title, page "12" and a
     * null ref are fixed for every highlight built here. A related value of 0 puts the highlight
     * in no group, as getRelatedHighlights(0) returning null shows below.
     */
    private static Highlight highlight(long id, long bookId, int block, int start, int end, int color, String note, long related) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number",
                "description_text", "description_title", "note", "page_in_book", "related_id", "ref"});
        c.addRow(new Object[]{id, bookId, start, end, color, block, "text", "title", note, "12", related, null});
        c.moveToFirst();
        return new Highlight(c);
    }

    /**
     * Always stores with a zero id, no group and false as the second argument.
     */
    private long addHighlight(long bookId, int block, int start, int end, int color, String note) {
        return db.addHighlight(highlight(0, bookId, block, start, end, color, note, 0), false);
    }

    @Test
    public void booksAreAddedUpdatedFoundSortedAndFavoured() throws Exception {
        List<Object> told = new ArrayList<>();
        // Collects the argument of every observer notification, so the test can count how many
        // changes were announced.
        db.addObserver((o, arg) -> told.add(arg));
        long b = addBook("B", 20);
        long a = addBook("A", 10);
        // One notification per added book.
        assertEquals(2, told.size());
        assertEquals("B", db.getBookById(b).title);
        assertEquals(a, db.getBookByNumber("10").id);
        assertEquals(2, db.getAllBooks().length);
        // Sorted by title, so A comes first although B was added earlier.
        assertEquals("A", db.getBooksByTitle()[0].title);
        assertNull(db.getBookById(99));

        Book book = db.getBookById(b);
        // Sets page 42 and last read time 1234. The test then checks that both survive a round
        // trip through updateBook.
        book.setReaderInfo(1, 0, 42, 7, 1234L);
        book.subject = 5;
        db.updateBook(book);
        Book stored = db.getBookById(b);
        assertEquals(42, stored.readerPage);
        assertEquals(1234L, stored.lastReadTime);
        assertEquals(5, stored.subject);
        // Two adds plus one update give 3 notifications.
        assertEquals(3, told.size());

        // With no favourites the method answers null, not an empty array.
        assertNull(db.getFavoriteBooks("title"));
        db.setFavorite("10", true);
        assertTrue(db.isFavorite("10"));
        assertFalse(db.isFavorite("20"));
        assertFalse(db.isFavorite("99"));
        // An unknown book number changes no rows, so 0 comes back.
        assertEquals(0, db.setFavorite("99", true));
        assertEquals(1, db.getFavoriteBooks("title").length);
        assertEquals(a, db.getFavoriteBooks("title")[0].id);

        // A book counts as present only while its cover file is there.
        assertEquals(0, db.resolveBookId("10"));
        assertEquals(0, db.resolveBookId("99"));
        // Book 30 gets a real directory and an empty cover file under the app files dir, so
        // resolveBookId can return its id.
        File dir = new File(app.getFilesDir(), "b30");
        dir.mkdirs();
        File cover = new File(dir, "cover.png");
        cover.createNewFile();
        long c = db.addBook(new Book(0, "C", "x", "1390", dir.getPath(), cover.getPath(), 30, -1, -1, -1, null, 1, 1, null,
                "fa", 0, 0, 0));
        assertEquals(c, db.resolveBookId("30"));

        try {
            // Without a matching offline_list_books row the call is expected to throw, not to
            // return an empty array.
            db.getBookSubjects(10);
            fail();
        } catch (Exception expected) {
        }
        // The offline row is keyed by book number 10, not by book id. getBookByNumber then also
        // carries that row's version and file name.
        sql.execSQL("insert into offline_list_books (_id, subject, subject_1, subject_2, version, file_name) values (10, 1, 2, 3, 4, 'a.zip')");
        assertArrayEquals(new int[]{1, 2, 3}, db.getBookSubjects(10));
        assertEquals(4, db.getBookByNumber("10").listVersion);
        assertEquals("a.zip", db.getBookByNumber("10").fileName);
    }

    @Test
    public void deletingABookRemovesItsLinksAndCachedData() {
        long a = addBook("A", 10);
        long b = addBook("B", 20);
        // Book a is on both sides of the fav_books links (a to b and b to a), so deleting it must
        // clear both rows.
        sql.execSQL("insert into fav_books (book_id, fav_book) values (?, ?), (?, ?)", new Object[]{a, b, b, a});
        sql.execSQL("insert into reader_blocks (book_id, block_number) values (?, 1), (?, 1)", new Object[]{a, b});
        // reader_pages and search_index are keyed by book number, reader_blocks by book id.
        // Deletion must therefore use both values passed to deleteBook.
        sql.execSQL("insert into reader_pages (book_number, page) values (10, 1), (20, 1)");
        sql.execSQL("insert into search_index (book_number, word) values (10, 'w'), (20, 'w')");
        List<Object> told = new ArrayList<>();
        db.addObserver((o, arg) -> told.add(arg));

        // One book row deleted and one notification sent.
        assertEquals(1, db.deleteBook(a, 10, true));
        assertNull(db.getBookById(a));
        assertEquals(1, told.size());
        assertEquals(0, count("fav_books", "1"));
        assertEquals(0, count("reader_blocks", "book_id = ?", a));
        assertEquals(0, count("reader_pages", "book_number = 10"));
        assertEquals(0, count("search_index", "book_number = 10"));
        // Book b keeps one row in each of the three tables: 1 + 1 + 1 = 3.
        assertEquals(3, count("reader_blocks", "book_id = ?", b) + count("reader_pages", "book_number = 20")
                + count("search_index", "book_number = 20"));
    }

    @Test
    public void highlightsAreAddedUpdatedFoundAndDeletedWithTheirGroup() {
        long book = addBook("A", 10);
        long h1 = addHighlight(book, 1, 5, 9, 1, null);
        long point = addHighlight(book, 1, 20, 20, 1, "n");
        // The stored highlight carries book number 10, taken from its book.
        assertEquals(1, count("highlight", "_id = ? and book_number = 10", h1));
        assertEquals(2, db.getHighlightsInBlock(book, 1).length);
        // A block without highlights gives null rather than an empty array.
        assertNull(db.getHighlightsInBlock(book, 2));

        // With no group in use yet, the next related id is 1.
        long related = db.getNextRelatedId();
        assertEquals(1, related);
        // Puts h1 in group 1 and moves its end from 9 to 12. The second assertion below reads that
        // change back.
        db.updateHighlight(highlight(h1, book, 1, 5, 12, 1, "note", related), false);
        db.addHighlight(highlight(0, book, 2, 0, 4, 1, null, related), false);
        assertEquals(2, db.getRelatedHighlights(related).size());
        assertEquals(12, db.getRelatedHighlights(related).get(0).getEndIndex());
        assertNull(db.getRelatedHighlights(0));
        // Once group 1 is stored, the next id moves from 1 to 2.
        assertEquals(2, db.getNextRelatedId());

        // A point highlight is found by a range holding its start, and deleted on request.
        assertNull(db.findHighlight(book, 1, 21, 30, false));
        // Range 15 to 20 holds 20, the start of the point highlight. Range 21 to 30 above does
        // not.
        assertEquals(point, db.findHighlight(book, 1, 15, 20, false).getId());
        // With the last argument true the found highlight is also deleted, so the same search
        // afterwards finds nothing.
        assertEquals(point, db.findHighlight(book, 1, 20, 20, true).getId());
        assertNull(db.findHighlight(book, 1, 15, 20, false));

        // Deleting one member of a group deletes the whole group.
        assertEquals(2, db.deleteHighlight(db.getRelatedHighlights(related).get(1), false));
        // The point highlight is already gone, so the group's two members were the last rows.
        assertEquals(0, count("highlight", "1"));

        long other = addBook("B", 20);
        addHighlight(book, 1, 0, 1, 1, null);
        // All of book A's highlights are reassigned to book B.
        db.moveHighlights(book, other);
        assertEquals(1, count("highlight", "book_id = ?", other));
    }

    @Test
    public void previousAndNextHighlightsFollowTheFilterModes() {
        int red = app.getColor(R.color.red);
        int blue = app.getColor(R.color.blue);
        long book = addBook("A", 10);
        long h1 = addHighlight(book, 1, 0, 5, red, null);
        long h2 = addHighlight(book, 1, 10, 15, blue, "note");
        long h3 = addHighlight(book, 2, 0, 5, red, null);
        long point = addHighlight(book, 2, 8, 8, red, null);

        // One-element array that the long form of findNextHighlight and findPreviousHighlight
        // fills as an out value.
        boolean[] hasMore = new boolean[1];
        // Mode 2 from block 1 position 0 skips h1 at that position and stops on h2. hasMore is set
        // because h3 still follows.
        assertEquals(h2, db.findNextHighlight(book, 1, 0, 0, hasMore, false, 2).getId());
        assertTrue(hasMore[0]);
        // From position 10 the next is h3, and hasMore clears. Only the point highlight lies
        // beyond, and mode 2 passes it over, while mode 1 below stops on it.
        assertEquals(h3, db.findNextHighlight(book, 1, 10, 0, hasMore, false, 2).getId());
        assertFalse(hasMore[0]);
        // Mode 3 passes over blue h2 and reaches red h3 in block 2.
        assertEquals(h3, db.findNextHighlight(book, 1, 0, 0, 3).getId());
        assertEquals(point, db.findNextHighlight(book, 1, 0, 0, 1).getId());
        assertEquals(h2, db.findNextHighlight(book, 0, 0, 0, hasMore, true, 2).getId());
        assertEquals(h2, db.findNextHighlight(book, 0, 0, 0, 11).getId());
        assertNull(db.findNextHighlight(book, 1, 0, 0, 8));

        // Going back from block 2 in mode 2 gives h2, with h1 still before it. Mode 3 skips blue
        // h2 and gives h1.
        assertEquals(h2, db.findPreviousHighlight(book, 2, 0, 0, hasMore, false, 2).getId());
        assertTrue(hasMore[0]);
        assertEquals(h1, db.findPreviousHighlight(book, 2, 0, 0, 3).getId());
        // Nothing lies before block 1 position 0.
        assertNull(db.findPreviousHighlight(book, 1, 0, 0, 2));

        // The checked colours of preference toc_checked_color narrow modes 0 and 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("toc_checked_color", new HashSet<>(Arrays.asList("3"))).commit();
        // With the set holding only "3", mode 0 skips red h1 and stops on blue h2. Mode 2 finds
        // nothing before h2's position.
        assertEquals(h2, db.findNextHighlight(book, 0, 0, 0, 0).getId());
        assertNull(db.findPreviousHighlight(book, 1, 10, 0, 2));

        // The edge highlight: the first of the next book, or the last of the previous one.
        long other = addBook("B", 20);
        long o1 = addHighlight(other, 1, 0, 5, red, null);
        addHighlight(other, 3, 0, 5, red, null);
        // Forward from A gives B's first highlight in block 1. Back from B gives A's last one, the
        // point at block 2 position 8.
        assertEquals(o1, db.findEdgeHighlight(book, true, 3).getId());
        assertEquals(point, db.findEdgeHighlight(other, false, 3).getId());
        // There is no book after B here, so there is no next edge highlight.
        assertNull(db.findEdgeHighlight(other, true, 3));
    }

    @Test
    public void searchHistoryMessagesAndOfflineLists() {
        db.saveSearch("tafsir ");
        db.saveSearch("tafsir");
        db.saveSearch("tafsir noor");
        // Three saves leave two rows: the query with a trailing space and the one without count as
        // the same search.
        assertEquals(2, count("last_search", "1"));
        // The leading space is ignored, and the stored entry equal to the query is not returned.
        // Only "tafsir noor" comes back, in column 1.
        Cursor c = db.searchHistory(" tafsir");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("tafsir noor", c.getString(1));
        c.close();

        sql.execSQL("insert into messages (_id, date, readed, version) values (1, 2, 0, 3), (2, 1, 1, 4), (3, 3, null, 5)");
        // Both readed 0 and readed null count as unread, giving 2.
        assertEquals(2, db.getUnreadMessageCount());
        // The first pair holds message 2's id and its version 4.
        assertArrayEquals(new int[]{2, 4}, db.getMessageVersions().get(0));

        sql.execSQL("insert into offline_list_books (_id) values (1)");
        sql.execSQL("insert into offline_list_books_subject (_id) values (1)");
        // One call empties both offline tables.
        db.clearOfflineBooks();
        assertEquals(0, count("offline_list_books", "1") + count("offline_list_books_subject", "1"));
    }

    @Test
    public void backupsAreMadeAndRestoredThroughTheDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LibraryDatabase.showBackupDialog(activity);
        // With no backup yet, the dialog only shows this message.
        assertEquals("No Backup file exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The device path that backup and restore name stands in for the open database here.
        File live = new File("/data/data/ir.valrovo.reader/databases/zohoorlibrary");
        live.getParentFile().mkdirs();
        Files.write(live.toPath(), new byte[]{1, 2, 3});
        // A second backup on the same day gets a -1 suffix instead of overwriting the first.
        LibraryDatabase.backupDatabase();
        LibraryDatabase.backupDatabase();
        // Backup names use today's calendar date as year-month-day.
        CalendarDate d = new CalendarDate(new Date());
        String name = "valrovo-backup-" + d.year + "-" + d.month + "-" + d.day;
        File dir = new File(Environment.getExternalStorageDirectory(), "valrovo-backups");
        assertTrue(new File(dir, name + ".db").exists());
        assertTrue(new File(dir, name + "-1.db").exists());

        // Overwrites the live file, so the restore below can be seen bringing back the first
        // backup's bytes.
        Files.write(live.toPath(), new byte[]{9});
        LibraryDatabase.showBackupDialog(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Runs work posted to the main looper, so the restore and its toast have happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(live.toPath()));
        assertEquals(app.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
        live.delete();
    }

    @Test
    public void anOldDatabaseIsUpgradedThroughEveryStep() {
        // In-memory database shaped like schema version 36, with only the tables and columns named
        // below.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, dir_path TEXT, pic_path TEXT,"
                + " book_number INTEGER, author TEXT, year TEXT, reader_info_isfirst INTEGER, reader_info_islast INTEGER,"
                + " reader_info_page INTEGER, reader_info_pos INTEGER, last_read_time INTEGER)");
        old.execSQL("CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, start_index INTEGER,"
                + " block_number INTEGER, end_index INTEGER, color INTEGER, description_title TEXT, description_text TEXT)");
        old.execSQL("CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY, author TEXT, subject INTEGER, subject_1 INTEGER,"
                + " subject_2 INTEGER, title TEXT, file_name TEXT)");
        old.execSQL("CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY, parent_id INTEGER, title TEXT)");
        old.execSQL("CREATE TABLE book_references(ref_book_title TEXT)");
        old.execSQL("insert into books (_id, title, book_number) values (3, 'A', 10)");
        // One highlight belongs to book 3; the other points at book 9, which has no row.
        old.execSQL("insert into highlight (book_id, start_index) values (3, 1), (9, 1)");
        // Display mode 3 is expected to read 7 after the upgrade.
        ReaderSettings.getInstance(app).setDisplayMode(3);

        // Runs the upgrade steps from 36 to 86 on the given handle rather than on the instance's
        // own database.
        db.onUpgrade(old, 36, 86);

        assertEquals(7, ReaderSettings.getInstance(app).getDisplayMode());
        // Highlights keep their book by number; one whose book is gone is dropped.
        Cursor c = old.rawQuery("select book_number from highlight", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(10, c.getInt(0));
        c.close();
        c = old.rawQuery("select user_order, is_favorite, version from books", null);
        c.moveToFirst();
        // user_order takes the row's id 3, is_favorite starts at 0 and version at 1.
        assertArrayEquals(new int[]{3, 0, 1}, new int[]{c.getInt(0), c.getInt(1), c.getInt(2)});
        c.close();
        // These inserts succeed only if the upgrade created the tables and columns they name.
        old.execSQL("insert into notes_labels (label_id, note_id) values (1, 2)");
        old.execSQL("insert into messages (_id, version) values (1, 2)");
        old.execSQL("insert into search_index (book_number) values (1)");
        old.execSQL("insert into dictionaries (_id) values (1)");
        old.execSQL("insert into offline_list_books (_id, normal_title, version, order_) values (1, 't', 1, 1)");
        old.execSQL("insert into " + "reader_pages" + " (book_number) values (1)");
        // The versions table exists after the upgrade and starts empty.
        assertEquals(0, countIn(old, "versions"));
    }

    @Test
    public void notesAreNormalisedWhenUpgradedFromVersion73() {
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY, title TEXT, body TEXT)");
        old.execSQL("CREATE TABLE highlight(_id INTEGER PRIMARY KEY, book_id INTEGER, block_number INTEGER, start_index INTEGER)");
        old.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");
        old.execSQL("CREATE TABLE book_references(ref_book_title TEXT)");
        old.execSQL("CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY)");
        // The title holds a double space and non-Latin letters; the body holds a newline.
        old.execSQL("insert into notes values (1, 'Title  \u0643\u062A\u0627\u0628', 'Line one\nTwo')");
        old.execSQL("insert into offline_list_books values (1)");
        ReaderSettings.getInstance(app).setDisplayMode(9);

        // Starts from 73, so only the later steps run.
        db.onUpgrade(old, 73, 86);

        Cursor c = old.rawQuery("select title_normalized, body_normalized, body from notes", null);
        c.moveToFirst();
        // The normalised title is lower-cased, its double space collapsed, and one character
        // mapped to a different code point.
        assertEquals("title \u06A9\u062A\u0627\u0628", c.getString(0));
        assertEquals("line one two", c.getString(1));
        // The body itself keeps its text but has its newline turned into <br>.
        assertEquals("Line one<br>Two", c.getString(2));
        c.close();
        // Rows in offline_list_books are cleared by these steps.
        assertEquals(0, countIn(old, "offline_list_books"));
        // Display mode 9 comes through this upgrade unchanged.
        assertEquals(9, ReaderSettings.getInstance(app).getDisplayMode());
    }

    /**
     * Whole-table row count on any handle, including ones other than the instance's own.
     */
    private static long countIn(SQLiteDatabase d, String table) {
        Cursor c = d.rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }
}
