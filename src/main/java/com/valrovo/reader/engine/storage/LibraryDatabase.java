/*
 * Manages the app's single SQLite library database: it builds and upgrades the schema, reads and
 * writes books joined with the downloaded catalogue, navigates highlights within and across books,
 * keeps search history and messages, and copies the database file to and from external storage.
 * Every query goes through one lazily opened writable connection kept in sqlitedb, and most
 * instance methods are synchronized on the one instance that getInstance or getDefaultInstance
 * returns. Writes to books, highlights, favourites and search history notify observers through
 * LibraryNotifier, ask SyncManager to sync or push the change, or both. Highlights carry the
 * book's book_number as well as its row id: addHighlight fills that number in, deleteBook leaves
 * highlight rows alone, and addBook uses the number to reattach old highlights to a re-added book.
 */
package com.valrovo.reader.engine.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.note.NoteRecord;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.engine.ReaderSettings;
import com.valrovo.reader.engine.engine.reader.ReaderBlockTable;
import com.valrovo.reader.engine.engine.reader.ReaderPageTable;
import com.valrovo.reader.engine.engine.reader.ReferenceTable;
import com.valrovo.reader.engine.engine.search.SearchIndexTable;
import com.valrovo.reader.engine.util.FileUtils;
import com.valrovo.reader.engine.util.TextNormalizer;
import com.valrovo.reader.gui.logic.CalendarDate;
import com.valrovo.reader.gui.logic.LibraryListState;
import com.valrovo.sync.BooksSyncTask;
import com.valrovo.sync.FavBooksSyncTask;
import com.valrovo.sync.HighlightsSyncTask;
import com.valrovo.sync.LastSearchSyncTask;
import com.valrovo.sync.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;

/**
 * As a SQLiteOpenHelper, Android calls onCreate for a new database file and onUpgrade when the
 * stored schema version is below 86. The constructor is private, so the only way in is through the
 * two static accessors, which share one instance.
 */
public final class LibraryDatabase extends SQLiteOpenHelper {
    /**
     * Shared by getInstance and getDefaultInstance. Whichever runs first creates it with its own
     * context, and later calls ignore the context they pass.
     */
    private static LibraryDatabase instance;
    /**
     * The context given when the instance was made. It is used for colour resources, default
     * SharedPreferences, ReaderSettings and SyncManager calls.
     */
    private Context context;
    /**
     * The connection every query uses. It is null until ensureOpen first runs, and ensureOpen
     * replaces it if it is found closed.
     */
    private SQLiteDatabase sqlitedb;

    /**
     * Change notifier for the library. updateBook, addBook and setFavorite pass the affected Book
     * as the argument, while deleteBook and notifyObservers pass none.
     */
    private LibraryNotifier observable;

    @SuppressLint({"ApplySharedPref"})
    private LibraryDatabase(Context context) {

        // Database file name and schema version 86. Raising the version needs a matching
        // oldVersion < N step at the end of onUpgrade and the same change in onCreate, because
        // fresh installs run only onCreate.
        super(context, "zohoorlibrary", null, 86);
        this.context = context;
        // The notifier is created here, before any write, so addObserver works on a new instance.
        observable = new LibraryNotifier(this);

    }

    @SuppressLint({"ApplySharedPref"})
    public static synchronized LibraryDatabase getInstance(Context context) {
        // Synchronized on the class, as getDefaultInstance is, so the two accessors cannot each
        // create an instance.
        if (instance == null) {
            instance = new LibraryDatabase(context);
        }
        return instance;
    }

    @SuppressLint("SdCardPath")
    public static void backupDatabase() throws IOException {
        // Source is the raw database file at a fixed path inside the app's private databases
        // folder, not a path obtained from the Context.
        File file = new File("/data/data/ir.valrovo.reader/databases/zohoorlibrary");
        CalendarDate zohorDate = new CalendarDate(new Date());
        String path = Environment.getExternalStorageDirectory() + "/valrovo-backups";
        // The base name holds the CalendarDate year, month and day. Example: if
        // valrovo-backup-Y-M-D.db already exists, the loop tries the -1 suffix, then -2, and so on
        // until a name is free, so earlier backups from the same day are kept.
        String name = "valrovo-backup-" + zohorDate.year + "-" + zohorDate.month + "-" + zohorDate.day;
        // Creates the backup folder and any missing parents; an existing folder is left as it is.
        new File(path).mkdirs();
        int i = 1;
        while (new File(path, name + ".db").exists()) {
            name = "valrovo-backup-" + zohorDate.year + "-" + zohorDate.month + "-" + zohorDate.day + "-" + i;
            i++;
        }
        // Any IOException from the copy reaches the caller.
        FileUtils.copy(file, new File(path, name + ".db"));
    }

    public static void showBackupDialog(final Activity activity) {
        final String path = Environment.getExternalStorageDirectory() + "/valrovo-backups";
        // Shows a message and returns when the folder is missing or empty. Because of the
        // short-circuit, list() is only reached once exists() is true.
        if (!new File(path).exists() || new File(path).list().length == 0) {
            new MaterialDialog.Builder(activity)
                    .content("No Backup file exists").show();
            return;
        }
        // These are bare file names, not full paths, so the callback also receives path to locate
        // each file.
        final String[] bkFiles = new File(path).list();
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the UI thread. The handler is handed on to the callback.
        final Handler handler = new Handler();
        new MaterialDialog.Builder(activity)
                .items(bkFiles)
                .itemsCallback(new BackupRestoreCallback(bkFiles, activity, path, handler)).show();
    }

    /**
     * Overwrites the database file at the fixed path with the bytes of bf. It copies 1024-byte
     * chunks until read returns 0 or -1 at end of file, then flushes and closes both streams.
     */
    public static void restoreDatabase(File bf) throws IOException {
        FileInputStream myInput = new FileInputStream(bf);
        String outFileName = "/data/data/ir.valrovo.reader/databases/zohoorlibrary";
        OutputStream myOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Same as getInstance, but uses the context held in MyApplication.context. deleteBook calls it
     * to get the connection.
     */
    public static synchronized LibraryDatabase getDefaultInstance() {
        if (instance == null) {
            instance = new LibraryDatabase(MyApplication.context);
        }
        return instance;
    }

    // Returns the book id listed just before bookId in the cursor, or -1.
    private static int findPreviousBookId(Cursor c, long bookId) {
        // _id trails one row behind the cursor. It starts at -1, so a match on the first row
        // returns -1. Example with rows 4, 7, 9: bookId 9 gives 7, bookId 4 gives -1, and an
        // absent id runs off the end and also gives -1.
        int _id;
        if (c.moveToFirst()) {
            _id = -1;
            do {
                int j = c.getInt(0);
                if (j == bookId)
                    return _id;
                _id = j;
            } while (c.moveToNext());
        }
        return -1;
    }

    // Returns the book id listed just after bookId in the cursor, or -1.
    private static int findNextBookId(Cursor c, long bookId) {
        // Example with rows 4, 7, 9: bookId 4 gives 7, bookId 9 gives -1 because no row follows,
        // and an absent id gives -1. The cursor is left moved and the caller closes it.
        if (c.moveToFirst()) {
            do {
                if (c.getInt(0) == bookId) {
                    if(c.moveToNext())
                        return c.getInt(0);
                    else
                        return -1;
                }
            } while (c.moveToNext());
        }
        return -1;
    }

    private void ensureOpen() {
        // Opens the connection on first use and again if it was closed. The first
        // getWritableDatabase call may run onCreate or onUpgrade.
        if (sqlitedb == null || !sqlitedb.isOpen())
            sqlitedb = getWritableDatabase();
    }

    // Builds the extra highlight selection for the given filter mode.
    private String buildFilter(int mode) {
        // Every non-empty result begins with " and ", so callers must append it after an existing
        // condition; findEdgeHighlight adds "where 1=1" for that reason. Modes not handled below
        // return the empty string, meaning no extra filter.
        String s = "";
        // Mode 1 keeps only zero-length highlights, whose start and end indexes are equal.
        if (mode == 1) {
            s = " and start_index = end_index";
        } else if ((mode == 2)||(mode==0)) {
            s = " and start_index != end_index";
            // The empty default set means no colour limit, so only the range test remains.
            Set<String> checkedColors = PreferenceManager.getDefaultSharedPreferences(context).
                    getStringSet("toc_checked_color", new HashSet<>());
            List<String> cols = new ArrayList<>();
            if (checkedColors.contains("0")) {
                // Colours are the int values from resources, compared directly with the int stored
                // in highlight.color.
                cols.add("color = " + context.getResources().getColor(R.color.red));
            }
            if (checkedColors.contains("1")) {
                cols.add("color = " + context.getResources().getColor(R.color.orange));
            }
            if (checkedColors.contains("2")) {
                cols.add("color = " + context.getResources().getColor(R.color.yellow));
            }
            if (checkedColors.contains("3")) {
                cols.add("color = " + context.getResources().getColor(R.color.blue));
            }
            if (checkedColors.contains("4")) {
                cols.add("color = " + context.getResources().getColor(R.color.green));
            }
            // s is replaced only when at least one colour is checked. The OR terms are wrapped in
            // parentheses so they do not bind with the surrounding AND conditions.
            if (cols.size() > 0)
                s = " and start_index != end_index and (" + TextUtils.join(" OR ", cols) + ") ";

        } else if (mode == 3 || mode == 5 || mode == 4 || mode == 6 || mode == 7) {
            s = " and start_index != end_index and color = " + (mode == 3 ? context.getResources().getColor(R.color.red) : mode == 5 ? context.getResources().getColor(R.color.orange) : mode == 4 ? context.getResources().getColor(R.color.yellow) : mode == 6 ? context.getResources().getColor(R.color.blue) : context.getResources().getColor(R.color.green));

        } else {
            System.out.println("");
            // Modes 8 to 12 select highlights with a non-empty note in one colour: 8 red, 9
            // yellow, 10 orange, 11 blue, 12 green. No range test is added, unlike modes 0 to 7.
            if (mode == 8 || mode == 10 || mode == 9 || mode == 11 || mode == 12)
                s = " and note IS NOT NULL and note !='' and color = " + (mode == 8 ? context.getResources().getColor(R.color.red) : mode == 10 ? context.getResources().getColor(R.color.orange) :
                        mode == 9 ? context.getResources().getColor(R.color.yellow) : mode == 11 ? context.getResources().getColor(R.color.blue) : context.getResources().getColor(R.color.green));
        }
        return s;
    }

    /**
     * Returns one [_id, version] pair per message in ascending date order. A NULL version, as on
     * rows from before the version column existed, is read as 0.
     */
    public final ArrayList<int[]> getMessageVersions() {
        ensureOpen();
        Cursor cr = sqlitedb.query("messages", null, null, null, null, null, "date");
        ArrayList<int[]> arr = new ArrayList<>();
        while (cr.moveToNext()) {
            arr.add(new int[]{cr.getInt(cr.getColumnIndex("_id")), cr.getInt(cr.getColumnIndex("version"))});
        }
        cr.close();
        return arr;
    }

    public final int getUnreadMessageCount() {
        ensureOpen();
        // Counts both NULL and 0 in readed as unread. The count query always returns one row, and
        // the moveToFirst check only guards the read.
        Cursor cr = sqlitedb.rawQuery("select Count(*) from messages where readed is null or readed = 0", null);
        int count = cr.moveToFirst() ? cr.getInt(0) : 0;
        cr.close();
        return count;
    }

    /**
     * Empties both catalogue tables and leaves books intact. After this, the left joins in the
     * book queries give the fallback version 1 and a null file name for every book.
     */
    public final synchronized void clearOfflineBooks() {
        ensureOpen();
        sqlitedb.delete("offline_list_books", null, null);
        sqlitedb.delete("offline_list_books_subject", null, null);

    }

    /**
     * Stores a query in the search history.
     */
    public final synchronized void saveSearch(String query) {
        // Trimming before the lookup means " abc " and "abc" end up in the same history row.
        if (query != null)
            query = query.trim();
        ensureOpen();
        // The subquery reuses the _id of an existing row with the same text, so INSERT OR REPLACE
        // overwrites that row with a fresh time instead of adding a duplicate. When no such row
        // exists, the subquery yields NULL and a new autoincrement id is assigned. Scope is always
        // written as 1.
        String q = "insert or replace into last_search (_id, time, scope, query) values ( (select _id from last_search where query = ? limit 1), ?, ?, ? )";
        sqlitedb.execSQL(q, new String[]{query, "" + System.currentTimeMillis(), "1", query});

        // Sync is requested after every save, repeats included.
        SyncManager.getInstance().syncByClassName(LastSearchSyncTask.class.getName());
    }

    public final synchronized Cursor searchHistory(String query) {
        // query must not be null, since trim is called on it directly.
        query = query.trim();
        ensureOpen();
        // Example: "abc" becomes "%abc%", and the second argument strips the wildcards back to
        // "abc". So stored queries containing abc are offered, except the row that is exactly abc.
        query = "%" + query + "%";
        // Returns at most five rows, newest time first, with only the _id and query columns.
        return sqlitedb.query("last_search", new String[]{"_id", "query"}, "query LIKE ? AND query != ?", new String[]{query, query.substring(1, query.length() - 1)}, null, null, "time DESC", "5");

    }

    // ===========================================================
    // == Book List ==============================================
    // ===========================================================
    public final synchronized Book[] getAllBooks() {
        // A null order makes getBooksSorted sort by the first selected column, books._id.
        return getBooksSorted(null);
    }

    public final synchronized Book[] getBooksByTitle() {
        return getBooksSorted("title");
    }

    /**
     * order is appended as books.<order> in the ORDER BY clause, so it must name a column of the
     * books table.
     */
    public final synchronized Book[] getFavoriteBooks(String order) {
        ensureOpen();
        String table = "books";
        String offlineTable = "offline_list_books";
        String fileNameColumn = "file_name";
        String columns = TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"});
        // Column layout shared with getBooksSorted, getBookById and getBookByNumber. Indexes 0 to
        // 20 are the books columns in the listed order, 21 is the catalogue version or 1 when the
        // book has no catalogue row, and 22 is the catalogue file_name or null. The join matches
        // books.book_number to offline_list_books._id.
        String sql = String.format(
                "Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.is_favorite = 1 Order By %7$s ",
                table, offlineTable, "book_number", "_id", columns, "version", "books." + order, fileNameColumn
        );
        Cursor c = sqlitedb.rawQuery(sql, null);
        // Returns null rather than an empty array when no book is a favourite, so callers must
        // check for null.
        if (c.moveToFirst()) {

            Book[] arr = new Book[c.getCount()];
            int i = 0;
            do {
                // Constructor order differs from column order: subjects 12 to 14, description 15,
                // book version 16, catalogue version 21, file name 22, then lang 17, is_favorite
                // 18 and build_version 19. user_order is looked up by name.
                Book book = new Book(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getString(4),
                        c.getString(5),
                        c.getInt(6),
                        c.getInt(12),
                        c.getInt(13),
                        c.getInt(14),
                        c.getString(15),
                        c.getInt(16),
                        c.getInt(21),
                        c.getString(22),
                        c.getString(17),
                        c.getInt(18),
                        c.getInt(19),
                        c.getInt(c.getColumnIndex("user_order"))

                );
                // The reading position comes from columns 7 to 11 (isfirst, islast, page, pos,
                // last_read_time) and is set apart from the constructor.
                book.setReaderInfo(c.getInt(7),
                        c.getInt(8),
                        c.getInt(9),
                        c.getInt(10),
                        c.getLong(11));
                arr[i++] = book;
            } while (c.moveToNext());
            c.close();
            return arr;
        }
        c.close();
        return null;
    }

    public final synchronized Book[] getBooksSorted(String order) {
        ensureOpen();
        String tableName0 = "books";
        String tableName1 = "offline_list_books";
        String fileNameColumn = "file_name";
        String[] projection = new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"};
        // Same query as getFavoriteBooks without the favourite condition; %9$s supplies the join
        // type. Example: order "title" gives "Order By books.title", and null gives "Order By 1".
        String sql = String.format(
                "Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s %9$s %2$s on %1$s.%3$s = %2$s.%4$s Order By %7$s ",
                tableName0, tableName1, "book_number", "_id", TextUtils.join(", ", projection), "version", order == null ? "1" : "books." + order, fileNameColumn, "left join"
        );
        Cursor c = sqlitedb.rawQuery(sql, null);
        // Returns null, not an empty array, when the books table has no rows.
        if (c.moveToFirst()) {

            Book[] arr = new Book[c.getCount()];
            int i = 0;
            do {
                Book book = new Book(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getString(4),
                        c.getString(5),
                        c.getInt(6),
                        c.getInt(12),
                        c.getInt(13),
                        c.getInt(14),
                        c.getString(15),
                        c.getInt(16),
                        c.getInt(21),
                        c.getString(22),
                        c.getString(17),
                        c.getInt(18),
                        c.getInt(19),
                        c.getInt(c.getColumnIndex("user_order"))

                );
                book.setReaderInfo(c.getInt(7),
                        c.getInt(8),
                        c.getInt(9),
                        c.getInt(10),
                        c.getLong(11));
                arr[i++] = book;
            } while (c.moveToNext());
            c.close();
            return arr;
        }
        c.close();
        return null;
    }

    /**
     * Reads the three subject codes from the catalogue row whose _id equals bookId. That catalogue
     * _id is the value the book queries join to books.book_number.
     */
    public final synchronized int[] getBookSubjects(int bookId) throws Exception {
        ensureOpen();
        String tableName = "offline_list_books";
        String[] columns = new String[]{"subject", "subject_1", "subject_2"};
        String where = "_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = sqlitedb.query(tableName, columns, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int[] subjects = new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
            cursor.close();
            return subjects;
        }
        cursor.close();
        System.out.println("Model not find book subjects");
        // A missing catalogue row is thrown as a checked Exception rather than returned as null,
        // so callers must catch it.
        throw new Exception("Model not find book subjects");
    }

    /**
     * Returns false when no book has this number; the initial true is always overwritten.
     */
    public final synchronized boolean isFavorite(String bookNumber) {
        boolean result = true;
        // Goes through getDatabase, which calls ensureOpen, so the connection is open here too.
        Cursor c = getDatabase().rawQuery("select is_favorite from books where book_number = ?", new String[]{bookNumber});
        if (c.moveToFirst())
            result = c.getInt(0) == 1;
        else
            result = false;
        c.close();
        return result;
    }

    public final synchronized Book getBookById(long bookId) {
        ensureOpen();
        String table0 = "books";
        String table1 = "offline_list_books";
        String fileNameColumn = "file_name";
        String columns = TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"});
        // %7$s receives null, which String.format writes as the text null, giving "Order By null".
        // Since _id is the primary key, at most one row matches and the order has no effect.
        String sql = String.format(
                "Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books._id = ?Order By %7$s ",
                table0, table1, "book_number", "_id", columns, "version", null, fileNameColumn
        );
        Cursor c = sqlitedb.rawQuery(sql, new String[]{String.valueOf(bookId)});
        // Returns null when the id does not exist; resolveBookId checks for that.
        if (c.moveToFirst()) {

            Book book = new Book(
                    c.getLong(0),
                    c.getString(1),
                    c.getString(2),
                    c.getString(3),
                    c.getString(4),
                    c.getString(5),
                    c.getInt(6),
                    c.getInt(12),
                    c.getInt(13),
                    c.getInt(14),
                    c.getString(15),
                    c.getInt(16),
                    c.getInt(21),
                    c.getString(22),
                    c.getString(17),
                    c.getInt(18),
                    c.getInt(19),
                    c.getInt(c.getColumnIndex("user_order"))

            );
            book.setReaderInfo(c.getInt(7),
                    c.getInt(8),
                    c.getInt(9),
                    c.getInt(10),
                    c.getLong(11));


            c.close();
            return book;
        }
        c.close();
        return null;
    }


    public final synchronized Book getBookByNumber(String bookNumber) {
        ensureOpen();
        String table0 = "books";
        String table1 = "offline_list_books";
        String fileNameColumn = "file_name";
        String columns = TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"});
        // Keyed by book_number. If several rows share a number, only the first row returned is
        // used.
        String sql = String.format(
                "Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.book_number = ?Order By %7$s ",
                table0, table1, "book_number", "_id", columns, "version", null, fileNameColumn
        );
        Cursor c = sqlitedb.rawQuery(sql, new String[]{bookNumber});
        if (c.moveToFirst()) {
            Book book = new Book(
                    c.getLong(0),
                    c.getString(1),
                    c.getString(2),
                    c.getString(3),
                    c.getString(4),
                    c.getString(5),
                    c.getInt(6),
                    c.getInt(12),
                    c.getInt(13),
                    c.getInt(14),
                    c.getString(15),
                    c.getInt(16),
                    c.getInt(21),
                    c.getString(22),
                    c.getString(17),
                    c.getInt(18),
                    c.getInt(19),
                    c.getInt(c.getColumnIndex("user_order"))
            );
            book.setReaderInfo(c.getInt(7),
                    c.getInt(8),
                    c.getInt(9),
                    c.getInt(10),
                    c.getLong(11));

            c.close();
            return book;
        }
        c.close();
        return null;
    }

    public final synchronized long updateBook(Book book) {
        return updateBook(book, true);
    }

    /**
     * Writes only subjects, reading position, paths and version; title, author, the favourite flag
     * and user_order keep their stored values. Returns the number of rows changed, which is 0 if
     * book.id matches no row.
     */
    public final synchronized long updateBook(Book book, boolean putTomessageq) {
        ensureOpen();
        ContentValues cv = new ContentValues();
        cv.put("subject", book.subject);
        cv.put("subject_1", book.subject1);
        cv.put("subject_2", book.subject2);
        cv.put("reader_info_isfirst", book.readerIsFirst);
        cv.put("reader_info_islast", book.readerIsLast);
        cv.put("reader_info_page", book.readerPage);
        cv.put("reader_info_pos", book.readerPos);
        cv.put("last_read_time", book.lastReadTime);
        cv.put("dir_path", book.getDirPath());
        cv.put("pic_path", book.getPicPath());
        cv.put("version", book.version);
        long result = sqlitedb.update("books", cv, "_id = ?", new String[]{book.id + ""});

        // When putTomessageq is true, the default of the one-argument overload, observers receive
        // the Book, and a sync of kind 3 with the book id is started alongside BooksSyncTask. With
        // false the row changes silently.
        if (putTomessageq) {
            observable.setChanged();
            observable.notifyObservers(book);
            SyncManager.startSync(context, 3, (int) book.id);
            SyncManager.getInstance().syncByClassName(BooksSyncTask.class.getName());
        }
        return result;
    }

    /**
     * Overwrites every stored highlight column except book_number, matching on _id. The result is
     * the number of rows changed.
     */
    public final synchronized long updateHighlight(Highlight h, boolean putTomessageq) {
        ensureOpen();
        ContentValues cv = new ContentValues();
        cv.put("book_id", h.getBookId());
        cv.put("start_index", h.getStartIndex());
        cv.put("end_index", h.getEndIndex());
        cv.put("color", h.getColor());
        cv.put("block_number", h.getBlockNumber());
        cv.put("description_text", h.getDescriptionText());
        cv.put("description_title", h.getDescriptionTitle());
        cv.put("note", h.getNote());
        cv.put("page_in_book", h.getPageInBook());
        cv.put("related_id", h.getRelatedId());
        cv.put("ref", h.getRef());
        long result = sqlitedb.update("highlight", cv, "_id= ?", new String[]{h.getId() + ""});
        // The sync uses kind 0 with the highlight id, the same kind deleteHighlight pushes with.
        if (putTomessageq) {
            SyncManager.startSync(context, 0, (int) h.getId());
            SyncManager.getInstance().syncByClassName(HighlightsSyncTask.class.getName());
        }
        return result;
    }

    public final synchronized long addBook(Book book) {
        // Passes false, which is the case in which the two-argument version runs BooksSyncTask.
        return addBook(book, false);

    }

    public final synchronized long addBook(Book book, boolean putTomessageq) {
        System.out.println("### addBook,  book = " + book);
        ensureOpen();
        ContentValues cv = new ContentValues();
        cv.put("title", book.title);
        cv.put("author", book.author);
        cv.put("year", book.year);
        cv.put("pic_path", book.getPicPath());
        cv.put("dir_path", book.getDirPath());
        cv.put("book_number", book.bookNumber);
        cv.put("description", book.description);
        cv.put("version", book.version);
        cv.put("lang", book.lang);
        cv.put("build_version", book.buildVersion);
        cv.put("reader_info_isfirst", book.readerIsFirst);
        cv.put("reader_info_islast", book.readerIsLast);
        cv.put("reader_info_page", book.readerPage);
        cv.put("reader_info_pos", book.readerPos);
        cv.put("last_read_time", book.lastReadTime);
        // insert returns the new row id, or -1 on failure, and that value is copied into book.id
        // before observers see the Book.
        long id = sqlitedb.insert("books", null, cv);
        book.id = id;
        // The list state is invalidated after the insert and before observers are notified.
        LibraryListState.invalidate();
        observable.setChanged();
        observable.notifyObservers(book);
        // Highlights keep book_number, and deleteBook leaves highlight rows in place, so re-adding
        // a book with the same number moves its old highlights onto the new row id. Example:
        // highlights saved under number 120 with old id 5 become id 9 when the book is added again
        // as row 9.
        sqlitedb.execSQL("update highlight set book_id = " + id + " where book_number = " + book.bookNumber);
        Book.resetCache();
        // BooksSyncTask runs only when putTomessageq is false.
        if (!putTomessageq) {
            SyncManager.getInstance().syncByClassName(BooksSyncTask.class.getName());
        }
        return id;
    }

    /**
     * bookid is the books row id, used for fav_books and reader blocks; bn is the book number,
     * used for the search index and page tables. Highlight rows are not deleted here. The method
     * returns how many books rows were removed.
     */
    public final synchronized long deleteBook(long bookid, int bn, boolean putTomessageq) {
        ensureOpen();
        long count = sqlitedb.delete("books", "_id = ?", new String[]{String.valueOf(bookid)});
        observable.setChanged();
        observable.notifyObservers();
        // The default instance is this same singleton, so this connection is the shared sqlitedb.
        SQLiteDatabase sqLiteDatabase = getDefaultInstance().getDatabase();
        // A book may appear on either side of a fav_books pair, so both columns are matched. Each
        // pair's id is pushed with kind 2 before the rows are deleted, because the ids cannot be
        // read afterwards.
        String sql = "select _id from fav_books where book_id = " + bookid + " or fav_book = " + bookid;

        Cursor cr = sqLiteDatabase.rawQuery(sql, null);
        if (cr.moveToFirst()) {
            do {
                SyncManager.startPush(MyApplication.context, 2, cr.getInt(0));
            } while (cr.moveToNext());
        }
        cr.close();

        sqLiteDatabase.execSQL("delete from fav_books where book_id = " + bookid + " or fav_book = " + bookid);
        SyncManager.getInstance().syncByClassName(FavBooksSyncTask.class.getName());


        // The book deletion itself is pushed with kind 3 regardless of putTomessageq; the flag
        // only controls the BooksSyncTask run.
        SyncManager.startPush(context, 3, (int) bookid);
        if (putTomessageq) {
            SyncManager.getInstance().syncByClassName(BooksSyncTask.class.getName());
        }
        // Reader blocks are cleared by row id, and the search index and pages by book number,
        // after the book and its favourite pairs are gone.
        ReaderBlockTable.deleteBook(bookid);
        SearchIndexTable.deleteBook(bn);
        ReaderPageTable.deleteBook(bn);
        return count;
    }


    // ===========================================================
    // == Highlight ==============================================
    // ===========================================================
    public final synchronized Highlight[] getHighlightsInBlock(long bookId,
                                                               int blockNum) {
        ensureOpen();

        // No ORDER BY is given, so highlights come back in SQLite's row order. The method returns
        // null rather than an empty array when the block has none.
        Cursor cr = sqlitedb
                .query("highlight", new String[]{"_id", "book_id",
                                "start_index", "end_index", "color", "block_number",
                                "description_text", "description_title", "note", "page_in_book", "related_id", "ref"
                        },
                        "book_id = ? and block_number = ?",
                        new String[]{String.valueOf(bookId),
                                String.valueOf(blockNum)}, null, null, null);
        if (cr.moveToFirst()) {
            Highlight[] arr = new Highlight[cr.getCount()];
            int i = 0;
            do {
                arr[i++] = new Highlight(cr);
            } while (cr.moveToNext());
            cr.close();
            return arr;
        }
        cr.close();
        return null;
    }

    /**
     * Considers only zero-length highlights in the block, and returns the first whose start_index
     * lies in [index, end] inclusive; rows come without an ORDER BY. Example: index 10 and end 20
     * match a point at 15 but not one at 21. With isDel, the match is removed through
     * deleteHighlight with sync before it is returned.
     */
    public final Highlight findHighlight(long bookId, int blockNum, int index, int end, boolean isDel) {
        ensureOpen();

        String query = "book_id = ? and block_number =? and start_index=end_index";
        String[] pars = new String[]{
                String.valueOf(bookId),
                String.valueOf(blockNum)
        };
        Cursor cr = sqlitedb
                .query("highlight", new String[]{"_id", "book_id",
                                "start_index", "end_index", "color", "block_number",
                                "description_text", "description_title", "note", "page_in_book", "related_id", "ref"
                        },
                        query,
                        pars, null, null, null);
        if (cr.moveToFirst()) {
            do {
                int temp = cr.getInt(2);
                if (temp >= index && temp <= end) {
                    Highlight h = new Highlight(cr);
                    if (isDel) {
                        deleteHighlight(h, true);
                    }
                    cr.close();
                    return h;
                }
            } while (cr.moveToNext());
        }
        cr.close();
        return null;
    }

    /**
     * Inserts every field except book_number and returns the new row id, or -1 if the insert
     * failed.
     */
    public final synchronized long addHighlight(Highlight h, boolean putTomessageq) {
        ensureOpen();
        ContentValues cv = new ContentValues();
        cv.put("book_id", h.getBookId());
        cv.put("start_index", h.getStartIndex());
        cv.put("end_index", h.getEndIndex());
        cv.put("color", h.getColor());
        cv.put("block_number", h.getBlockNumber());
        cv.put("description_text", h.getDescriptionText());
        cv.put("description_title", h.getDescriptionTitle());
        cv.put("note", h.getNote());
        cv.put("page_in_book", h.getPageInBook());
        cv.put("related_id", h.getRelatedId());
        cv.put("ref", h.getRef());
        long id = sqlitedb.insert("highlight", null, cv);
        // Backfills every row whose book_number is 0 or NULL, not only the new one, from the book
        // that its book_id points to. addBook later relies on this number to reattach highlights.
        sqlitedb.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");

        System.out.println("[Model] addHighLight " + h + " with new id: " + id);
        // With putTomessageq, only HighlightsSyncTask runs; no per-id sync or push is started
        // here, unlike updateHighlight and deleteHighlight.
        if (putTomessageq) {
            SyncManager.getInstance().syncByClassName(HighlightsSyncTask.class.getName());
        }
        return id;
    }

    public final Highlight findPreviousHighlight(long book_id, int block_number, int index, long relatedId, int mode) {
        // Same as the full version with no hasMore array and no note condition.
        return findPreviousHighlight(book_id, block_number, index, relatedId, null, false, mode);
    }

    /**
     * Looks backward from a position: an earlier start_index in the same block, or any earlier
     * block. Rows are ordered nearest first and at most 2 are fetched, the second only to report
     * whether more exist.
     */
    public final Highlight findPreviousHighlight(long book_id, int block_number, int index, long relatedId, boolean[] hasMore, boolean note, int mode) {
        ensureOpen();
        String sql = buildFilter(mode);
        // Rows in the same related group as the current highlight are skipped, so a group counts
        // as one stop. Example: relatedId 7 skips rows with related_id 7, while relatedId 0 skips
        // nothing, since related_id 0 and NULL are always allowed and any other value differs from
        // 0. note adds the non-empty note test, and the mode filter is appended last.
        Cursor cr = sqlitedb.query(
                "highlight",
                new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"},
                " (related_id == 0 or related_id isnull or related_id != ?) and book_id = ? and ((start_index < ? and block_number == ?) or (block_number < ? ))" + (note ? " and note IS NOT NULL and note !='' " : " ") + sql,
                new String[]{String.valueOf(relatedId), String.valueOf(book_id), String.valueOf(index), String.valueOf(block_number), String.valueOf(block_number)},
                null,
                null,
                "block_number desc,start_index desc",
                "2");
        // Stays null when nothing lies before the position.
        Highlight h = null;
        if (cr.moveToFirst()) {
            h = new Highlight(cr);
        }

        // hasMore[0] becomes true only when a second row came back, meaning at least one more
        // highlight lies further back.
        if (hasMore != null)
            hasMore[0] = false;

        if (cr.getCount() > 1) {
            if (hasMore != null)
                if (hasMore.length > 0)
                    hasMore[0] = true;
        }
        cr.close();
        return h;
    }

    public final synchronized Highlight findNextHighlight(long book_id, int block_number, long index, long relatedId, int mode) {
        // Same as the full version with no hasMore array and no note condition.
        return findNextHighlight(book_id, block_number, index, relatedId, null, false, mode);
    }

    /**
     * Mirror of findPreviousHighlight: it looks for a later start_index in the same block or any
     * later block, ordered ascending so the nearest comes first, with the same related-group skip
     * and the same hasMore handling.
     */
    public final synchronized Highlight findNextHighlight(long book_id, int block_number, long index, long relatedId, boolean[] hasMore, boolean note, int mode) {
        long startTs = System.nanoTime();
        ensureOpen();
        String sql = buildFilter(mode);

        String selection = "(related_id == 0 or related_id isnull or related_id != ?) and book_id = ? and ((start_index > ? and block_number == ?) or (block_number > ? ))" + (note ? (" and note IS NOT NULL and note !=''") : "") + sql;
        String[] args = new String[]{
                String.valueOf(relatedId),
                String.valueOf(book_id),
                String.valueOf(index),
                String.valueOf(block_number),
                String.valueOf(block_number)
        };
        Cursor cr = sqlitedb.query(
                "highlight",
                new String[]{
                        "_id",
                        "book_id",
                        "start_index",
                        "end_index",
                        "color",
                        "block_number",
                        "description_text",
                        "description_title",
                        "note",
                        "page_in_book",
                        "related_id",
                        "ref"
                },
                selection,
                args,
                null,
                null,
                "block_number ,start_index",
                "2"
        );
        // Builds the same selection with the values written inline, only for the printed log line;
        // the query above uses bound arguments.
        String query = "(related_id == 0 or related_id isnull or related_id != " + relatedId + ") and book_id = " + book_id + " and ((start_index > " + index + " and block_number == " + block_number + ") or (block_number > " + block_number + " ))" + (note ? (" and note IS NOT NULL and note !=''") : "") + sql;
        System.out.println("### Next Highlight " + ("select * from highlight where " + query));
        Highlight h = null;
        if (cr.moveToFirst()) {
            h = new Highlight(cr);
        }


        if (hasMore != null)
            hasMore[0] = false;

        if (cr.getCount() > 1) {
            if (hasMore != null)
                if (hasMore.length > 0)
                    hasMore[0] = true;
        }
        cr.close();
        // Prints elapsed time in milliseconds: the nanoTime difference divided by 1,000,000.
        System.out.println("### Next Highlight time = " + (System.nanoTime() - startTs) / 1000000);
        return h;
    }

    /**
     * Jumps to another book. Books that have matching highlights are ordered, the book after
     * (isFirst) or before currentBookId in that order is chosen, and its first or last highlight
     * by block and start index is returned.
     */
    public final synchronized Highlight findEdgeHighlight(long currentBookId, boolean isFirst, int mode) {
        ensureOpen();
        String where = buildFilter(mode);
        // min(_id) per book orders books by their oldest matching highlight. Example: books 3, 8
        // and 5 with minimum ids 10, 20 and 30 give the order 3, 8, 5, so from book 8 isFirst
        // picks 5, and otherwise 3.
        Cursor cr3 = sqlitedb.rawQuery("select book_id, min(_id) from highlight where 1=1 " + where + " group by book_id order by 2", null);
        // When currentBookId has no matching highlights or sits at the edge of the list, _id is
        // -1, the next query finds no rows, and null is returned.
        int _id = isFirst ? findNextBookId(cr3, currentBookId) : findPreviousBookId(cr3, currentBookId);
        cr3.close();
        // This query filters by book alone; the mode filter only decided which book.
        cr3 = sqlitedb.query(
                "highlight",
                new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"},
                "book_id = ?", new String[]{String.valueOf(_id)}, null, null,
                "block_number" + (isFirst ? "" : " Desc") + " ,start_index" + (isFirst ? "" : " Desc")
        );
        Highlight h = null;
        if (cr3.moveToFirst()) {
            h = new Highlight(cr3);
        }

        cr3.close();
        return h;
    }

    /**
     * Returns the whole group in reading order. It returns null for relatedId 0 or below, and also
     * when no row carries that id.
     */
    public final synchronized ArrayList<Highlight> getRelatedHighlights(long relatedId) {
        if (relatedId <= 0)
            return null;
        ensureOpen();
        long startTs = System.nanoTime();
        Cursor cr = sqlitedb.query(
                "highlight",
                new String[]{
                        "_id",
                        "book_id",
                        "start_index",
                        "end_index",
                        "color",
                        "block_number",
                        "description_text",
                        "description_title",
                        "note",
                        "page_in_book",
                        "related_id",
                        "ref"
                },
                "related_id = ?", new String[]{String.valueOf(relatedId)}, null, null,
                "block_number ,start_index"
        );
        ArrayList<Highlight> h = null;
        if (cr.moveToFirst()) {
            h = new ArrayList<>();
            do {
                Highlight temp = new Highlight(cr);
                h.add(temp);
            } while (cr.moveToNext());
            System.out.println("### getRelatedHighlight time = " + (System.nanoTime() - startTs) / 1000000);
        }

        cr.close();
        return h;
    }

    /**
     * Moves every highlight from one book id to another without notifying observers or requesting
     * a sync; book_number is left unchanged.
     */
    public final void moveHighlights(long sourceId, long destinationId) {
        System.out.println("### moveHighlights sourceId = " + sourceId + " destinationId = " + destinationId);
        ensureOpen();
        sqlitedb.execSQL("update highlight set book_id = ? where book_id = ?",
                new String[]{String.valueOf(destinationId), String.valueOf(sourceId)});
    }

    /**
     * With a positive related id, the whole group is deleted too. Example: deleting highlight 40
     * with related_id 7 removes row 40 and every row with related_id 7. Only h's own id is pushed,
     * with kind 0. Returns the number of rows removed.
     */
    public final synchronized long deleteHighlight(Highlight h,
                                                   boolean putTomessageq) {
        ensureOpen();
        String where = "_id = ? ";
        String[] args = new String[]{h.getId() + ""};
        if (h.getRelatedId() > 0) {
            where += "OR related_id = ? ";
            args = new String[]{h.getId() + "", h.getRelatedId() + ""};
        }
        int count = sqlitedb.delete("highlight", where, args);
        if (putTomessageq) {
            SyncManager.startPush(context, 0, (int) h.getId());
            SyncManager.getInstance().syncByClassName(HighlightsSyncTask.class.getName());
        }
        return count;
    }


    /**
     * Returns 0 both when no book has this number and when the book's picture file is missing from
     * disk, so callers cannot tell the two cases apart.
     */
    public final synchronized long resolveBookId(String bookNumber) {
        Cursor cr = getDatabase().rawQuery("select _id from books where book_number = ?", new String[]{bookNumber});
        long id = 0;
        if (cr.moveToFirst())
            id = cr.getLong(0);
        cr.close();
        // For an unknown number, id is 0 and getBookById(0) returns null, so the method falls
        // through to return id, which is still 0.
        Book b = getBookById(id);
        if (b != null && !new File(b.getPicPath()).exists())
            return 0;
        else
            return id;
    }

    public final void addObserver(Observer o) {
        observable.addObserver(o);
    }

    public final void removeObserver(Observer o) {
        observable.deleteObserver(o);
    }

    /**
     * Marks a change before notifying, the same pair of calls made after each book write, and
     * passes no Book.
     */
    public final void notifyObservers() {
        if (observable != null) {
            observable.setChanged();
            observable.notifyObservers(null);
        }
    }

    /**
     * Updates every book row with that number and re-reads the book to pass to observers; the Book
     * is null if none exists. A kind-3 sync is started only when the book exists, while
     * FavBooksSyncTask always runs. Returns the number of rows changed.
     */
    public final synchronized long setFavorite(String bookNumber, boolean favorite) {
        ensureOpen();
        ContentValues cv = new ContentValues();
        cv.put("is_favorite", favorite ? 1 : 0);
        long result = sqlitedb.update("books", cv, "book_number = ?", new String[]{bookNumber});
        Book b = getBookByNumber(bookNumber);
        observable.setChanged();
        observable.notifyObservers(b);
        if (b != null)
            SyncManager.startSync(context, 3, (int) b.id);
        SyncManager.getInstance().syncByClassName(FavBooksSyncTask.class.getName());
        return result;
    }

    public final long getNextRelatedId() {
        ensureOpen();
        long id = 0;
        // On an empty table, or when every related_id is NULL, max is NULL and getLong reads it as
        // 0, so the first group id is 1.
        Cursor cr = sqlitedb.rawQuery("select max(related_id) from highlight", null);
        if (cr.moveToFirst()) {
            id = cr.getLong(0);
        }
        cr.close();
        id++;
        return id;
    }

    /**
     * Hands out the shared connection. If a caller closes it, the next ensureOpen opens a fresh
     * one.
     */
    public final SQLiteDatabase getDatabase() {
        ensureOpen();
        return sqlitedb;
    }


    // ===========================================================
    // == DB Creation ============================================
    // ===========================================================
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only for a new database file and builds the full version-86 schema directly. It
        // must therefore hold every table, column and index that the onUpgrade steps add.
        // books.book_number links to offline_list_books._id in the book queries and to
        // highlight.book_number.
        db.execSQL(
                "CREATE TABLE books(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "title TEXT," +
                        "dir_path TEXT," +
                        "pic_path TEXT," +
                        "book_number INTEGER," +
                        "author TEXT, " +
                        "description TEXT, " +
                        "year TEXT," +
                        "subject INTEGER  default -1, " +
                        "subject_1 INTEGER default -1, " +
                        "subject_2 INTEGER default -1, " +
                        "version INTEGER DEFAULT 1, " +
                        "build_version INTEGER DEFAULT 0, " +
                        "lang TEXT, " +
                        "is_favorite INTEGER DEFAULT 0, " +
                        "reader_info_isfirst INTEGER, " +
                        "reader_info_islast INTEGER, " +
                        "reader_info_page INTEGER, " +
                        "reader_info_pos INTEGER, " +
                        "last_read_time INTEGER, "
                        + "user_order INTEGER DEFAULT 0"
                        + ") "
        );

        db.execSQL(
                "CREATE TABLE line_info("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                        + "book_id INTEGER,"
                        + "text_size INTEGER, "
                        + "font_name TEXT, "
                        + "line_height_top INTEGER, "
                        + "line_height_bottom INTEGER, "
                        + "is_landscape INTEGER, "
                        + "padding INTEGER, "
                        + "line_info BLOB"
                        + ")"
        );

        // A start_index equal to end_index marks a zero-length highlight, the kind buildFilter
        // mode 1 and findHighlight select. related_id groups highlights, and book_number outlives
        // the book row.
        db.execSQL(
                "CREATE TABLE highlight("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                        + "book_id INTEGER,"
                        + "start_index INTEGER, "
                        + "block_number INTEGER, "
                        + "end_index INTEGER, "
                        + "color INTEGER, "
                        + "description_title TEXT, "
                        + "description_text TEXT,"
                        + "note TEXT, "
                        + "page_in_book TEXT, "
                        + "related_id INTEGER, " + "ref TEXT, " + "book_number INTEGER "
                        + ")"
        );
        // Covers the book, block and start index conditions used by the navigation queries.
        db.execSQL("create index highlight_index_1 on highlight (book_id, block_number, start_index)");

        db.execSQL(
                "CREATE TABLE last_search("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                        + "time INTEGER,"
                        + "scope INTEGER, "
                        + "query TEXT)"
        );
        // The primary key is supplied rather than autoincremented, and the book queries join it to
        // books.book_number.
        db.execSQL(
                "CREATE TABLE offline_list_books("
                        + "_id INTEGER PRIMARY KEY  ," + "author TEXT,"
                        + "download_count INTEGER, "
                        + "file_name TEXT, "
                        + "file_size INTEGER, "
                        + "pic_name TEXT, "
                        + "price INTEGER, "
                        + "publish INTEGER, "
                        + "publisher_id INTEGER, "
                        + "publisher TEXT, "
                        + "lang TEXT, "
                        + "subject INTEGER, "
                        + "subject_1 INTEGER, "
                        + "subject_2 INTEGER, "
                        + "link_id INTEGER, "
                        + "title TEXT, "
                        + "year INTEGER, "
                        + "order_ INTEGER, "
                        + "version INTEGER DEFAULT 1,"
                        + "normal_title TEXT, "
                        + "normal_author TEXT, "
                        + "normal_publisher TEXT "
                        + ")"
        );
        db.execSQL(
                "CREATE TABLE offline_list_books_subject("
                        + "_id INTEGER PRIMARY KEY  ," + "parent_id INTEGER,"
                        + "title TEXT ,"
                        + "title_ar TEXT ,"
                        + "title_en TEXT ,"
                        + "title_az TEXT ,"
                        + "inner_book_count INTEGER,"
                        + "normal_title TEXT ,"
                        + "normal_title_ar TEXT ,"
                        + "normal_title_en TEXT ,"
                        + "normal_title_az TEXT"
                        + ")"
        );
        // readed defaults to 0, which getUnreadMessageCount counts as unread.
        db.execSQL(
                "CREATE TABLE messages("
                        + "_id INTEGER PRIMARY KEY,"
                        + "date INTEGER,"
                        + "readed INTEGER DEFAULT 0,"
                        + "subject TEXT,"
                        + "body TEXT,"
                        + "version INTEGER"
                        + ")"
        );

        // Each row pairs two book ids; deleteBook removes pairs where the book is on either side.
        db.execSQL("CREATE TABLE fav_books("
                + "_id INTEGER PRIMARY KEY,"
                + "book_id INTEGER,"
                + "fav_book INTEGER"
                + ")");
        db.execSQL("CREATE TABLE notes("
                + "_id INTEGER PRIMARY KEY, "
                + "date INTEGER, "
                + "last_modified_date INTEGER, "
                + "title TEXT,"
                + "body TEXT, "
                + "_order INTEGER, "
                + "last_selected_date INTEGER,"
                + "title_normalized TEXT," +
                "body_normalized TEXT " +
                ")");

        db.execSQL("CREATE TABLE logs("
                + "_id INTEGER PRIMARY KEY, "
                + "date INTEGER, "
                + "book_number INTEGER, "
                + "type INTEGER,"
                + "detail TEXT,"
                + "synced INTEGER DEFAULT 0" +
                ")");

        // The table has no primary key and is indexed on server_id and table_type.
        db.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");
        db.execSQL("CREATE INDEX version_index_1 on versions (server_id, table_type)");

        db.execSQL("CREATE TABLE labels("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, "
                + "date INTEGER, "
                + "last_selected_date INTEGER, "
                + "_order INTEGER"
                + ")");
        db.execSQL(
                "CREATE TABLE notes_labels("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "label_id INTEGER, "
                        + "note_id INTEGER, "
                        + "date INTEGER"
                        + ")");
        db.execSQL("CREATE INDEX offline_book_s1 on offline_list_books (subject)");
        db.execSQL("CREATE INDEX offline_book_s2 on offline_list_books (subject_1)");
        db.execSQL("CREATE INDEX offline_book_s3 on offline_list_books (subject_2)");
        db.execSQL("CREATE INDEX offline_book_title on offline_list_books (title)");
        db.execSQL("CREATE INDEX offline_book_author on offline_list_books (author)");
        db.execSQL("CREATE INDEX offline_book_lang on offline_list_books (lang)");
        db.execSQL("CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject (parent_id)");
        db.execSQL("CREATE INDEX book_title on books (title)");
        db.execSQL("CREATE INDEX book_author on books (author)");
        db.execSQL("CREATE INDEX book_lang on books (lang)");


        // The page, block and search index tables are defined by their own classes: the first two
        // create themselves, and SearchIndexTable exposes its SQL.
        ReaderPageTable.createTable(db);

        ReaderBlockTable.createTable(db);

        db.execSQL(SearchIndexTable.CREATE_SQL);

        // type is the key, so each type holds exactly one value.
        db.execSQL(
                "CREATE TABLE settings("
                        + "type INTEGER PRIMARY KEY, "
                        + "value TEXT)");
        db.execSQL("CREATE TABLE dictionaries(" + "_id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "desc TEXT, " +
                "version INTEGER, " +
                "primaryLang TEXT, " +
                "secondaryLang TEXT, " +
                "_order INTEGER, " +
                "active INTEGER, " +
                "db_path TEXT)");
    }

    // ===========================================================
    // == DB Upgrading ===========================================
    // ===========================================================
    @SuppressLint("ApplySharedPref")
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                int newVersion) {

        System.out.println(String.format(
                "[Model] onUpgrade oldVersion=%s,  newVersion=%s", oldVersion,
                newVersion));
        // Steps run in ascending order, and each applies when oldVersion is below its number, so
        // an upgrade runs every step after the installed version. Example: from 60 the steps 61 to
        // 86 all run, and from 85 only the last one does.
        if (oldVersion < 37) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN note TEXT;");
        }
        if (oldVersion < 38) {
            // Existing books get -1 in each subject column, the same default onCreate uses.
            db.execSQL("ALTER TABLE books ADD COLUMN subject INTEGER default -1;");
            db.execSQL("ALTER TABLE books ADD COLUMN subject_1 INTEGER default -1;");
            db.execSQL("ALTER TABLE books ADD COLUMN subject_2 INTEGER default -1;");
        }
        if (oldVersion < 39) {
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN order_ INTEGER default -1;");
        }
        if (oldVersion < 42) {
            System.out.println("Create table messages");
            // Created without a version column; the step for 85 adds it.
            db.execSQL(
                    "CREATE TABLE messages("
                            + "_id INTEGER PRIMARY KEY,"
                            + "date INTEGER,"
                            + "readed INTEGER DEFAULT 0,"
                            + "subject TEXT,"
                            + "body TEXT"
                            + ")"
            );

        }
        if (oldVersion < 44) {
            db.execSQL("ALTER TABLE books ADD COLUMN description TEXT;");
        }
        if (oldVersion < 45) {
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_ar TEXT;");
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_en TEXT;");
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN publisher TEXT;");
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN lang TEXT;");

        }
        if (oldVersion < 46) {
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN link_id INTEGER;");
        }
        if (oldVersion < 47) {
            // Existing rows get version 1, the same value the book queries fall back to through
            // IFNULL.
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN version INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE books ADD COLUMN version INTEGER DEFAULT 1;");
        }
        if (oldVersion < 48) {
            db.execSQL("ALTER TABLE books ADD COLUMN lang TEXT;");
        }
        if (oldVersion < 49) {
            db.execSQL("ALTER TABLE books ADD COLUMN is_favorite INTEGER DEFAULT 0;");
        }
        if (oldVersion < 50) {
            db.execSQL("ALTER TABLE books ADD COLUMN build_version INTEGER DEFAULT 0;");
        }
        if (oldVersion < 51) {
            db.execSQL(
                    "CREATE TABLE last_search("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                            + "time INTEGER,"
                            + "scope INTEGER, "
                            + "query TEXT)"
            );
        }
        if (oldVersion < 52) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN page_in_book TEXT;");
        }
        if (oldVersion < 53) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN related_id INTEGER;");
        }
        if (oldVersion < 54) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN ref TEXT;");
        }
        if (oldVersion < 55) {
            db.execSQL(
                    "CREATE TABLE fav_books("
                            + "_id INTEGER PRIMARY KEY,"
                            + "book_id INTEGER,"
                            + "fav_book INTEGER"
                            + ")"
            );
        }
        if (oldVersion < 56) {
            // Created with five columns; the steps for 57 and 74 add the rest.
            db.execSQL(
                    "CREATE TABLE notes("
                            + "_id INTEGER PRIMARY KEY, "
                            + "date INTEGER, "
                            + "last_modified_date INTEGER, "
                            + "title TEXT,"
                            + "body TEXT"
                            + ")"
            );
        }
        if (oldVersion < 57) {
            db.execSQL("ALTER TABLE notes ADD COLUMN _order INTEGER;");
            db.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;");
            // _order starts equal to _id, so existing notes keep their current sequence.
            db.execSQL("update notes set _order = _id");
        }

        if (oldVersion < 58) {
            db.execSQL(
                    "CREATE TABLE logs("
                            + "_id INTEGER PRIMARY KEY, "
                            + "date INTEGER, "
                            + "book_number INTEGER, "
                            + "type INTEGER,"
                            + "detail TEXT,"
                            + "synced INTEGER DEFAULT 0" +
                            ")"
            );
        }

        if (oldVersion < 59) {
            db.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");
        }
        if (oldVersion < 60) {
            db.execSQL(
                    "CREATE TABLE labels("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, "
                            + "date INTEGER, "
                            + "last_selected_date INTEGER, "
                            + "_order INTEGER"
                            + ")");
        }
        if (oldVersion < 61) {
            db.execSQL(
                    "CREATE TABLE notes_labels("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "label_id INTEGER, "
                            + "note_id INTEGER, "
                            + "date INTEGER"
                            + ")");
        }
        if (oldVersion < 62) {
            db.execSQL("ALTER TABLE books ADD COLUMN user_order INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE highlight ADD COLUMN book_number INTEGER;");
            // Backfills book_number from books, then deletes highlights that still have none,
            // meaning their book_id matched no book or the book had no number.
            db.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");
            db.execSQL("delete from highlight where book_number = 0 or book_number is null");
            // user_order starts equal to _id, so books keep their insertion order.
            db.execSQL("update books set user_order = _id");
        }
        if (oldVersion < 63) {
            // The same catalogue and book indexes onCreate builds.
            db.execSQL("CREATE INDEX offline_book_s1 on offline_list_books (subject)");
            db.execSQL("CREATE INDEX offline_book_s2 on offline_list_books (subject_1)");
            db.execSQL("CREATE INDEX offline_book_s3 on offline_list_books (subject_2)");
            db.execSQL("CREATE INDEX offline_book_title on offline_list_books (title)");
            db.execSQL("CREATE INDEX offline_book_author on offline_list_books (author)");
            db.execSQL("CREATE INDEX offline_book_lang on offline_list_books (lang)");
            db.execSQL("CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject (parent_id)");
            db.execSQL("CREATE INDEX book_title on books (title)");
            db.execSQL("CREATE INDEX book_author on books (author)");
            db.execSQL("CREATE INDEX book_lang on books (lang)");
        }
        if (oldVersion < 65) {
            ReaderBlockTable.createTable(db);
        }
        if (oldVersion < 66) {
            // Dropping and recreating the page table discards its rows; the step for 71 repeats
            // this, and the step for 70 does the same for the search index.
            db.execSQL("drop TABLE IF EXISTS " + ReaderPageTable.TABLE_NAME);
            ReaderPageTable.createTable(db);
        }
        if (oldVersion < 67) {
            // The column may already exist when upgrading from before version 57.
            try {
                db.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 68) {
            try {
                // The labels table created in the step for 60 already has last_selected_date, so
                // this ALTER can fail, and the failure is ignored.
                db.execSQL("ALTER TABLE labels ADD COLUMN  last_selected_date INTEGER;");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 69) {
            db.execSQL(SearchIndexTable.CREATE_SQL);
        }
        if (oldVersion < 70) {
            db.execSQL("drop TABLE IF EXISTS " + SearchIndexTable.TABLE_NAME);
            db.execSQL(SearchIndexTable.CREATE_SQL);
        }
        if (oldVersion < 71) {
            db.execSQL("drop TABLE IF EXISTS " + ReaderPageTable.TABLE_NAME);
            ReaderPageTable.createTable(db);
        }
        if (oldVersion < 72) {
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_az TEXT;");
        }
        if (oldVersion < 73) {
            // The column may already exist when the labels table was created by the version 60 step.
            try {
                db.execSQL("ALTER TABLE labels ADD COLUMN _order Integer;");
            } catch (Exception ex) {
            }
            // Runs even when the ALTER above failed, giving every label _order = _id.
            db.execSQL("update labels set _order = _id;");
        }
        if (oldVersion < 74) {
            db.execSQL("ALTER TABLE notes ADD COLUMN title_normalized TEXT;");
            db.execSQL("ALTER TABLE notes ADD COLUMN body_normalized TEXT;");
            // All notes are read into NoteRecord objects and the cursor is closed before any
            // update runs. Each normalized column is TextNormalizer.simplify followed by normalize
            // on the title or body, keyed by note id.
            Cursor cursor = db.rawQuery("select * from notes", null);
            List<NoteRecord> notes = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    notes.add(new NoteRecord(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (NoteRecord note : notes) {
                db.execSQL(
                        "update notes set title_normalized = ?, body_normalized = ? where _id = ?",
                        new String[]{
                                TextNormalizer.normalize(TextNormalizer.simplify(note.title)),
                                TextNormalizer.normalize(TextNormalizer.simplify(note.body)),
                                "" + note.id
                        }
                );
            }
        }
        if (oldVersion < 75) {
            db.execSQL(
                    "CREATE TABLE settings("
                            + "type INTEGER PRIMARY KEY, "
                            + "value TEXT)");
        }
        if (oldVersion < 76) {
            db.execSQL("CREATE INDEX highlight_table_index on highlight (block_number, block_number, start_index)");
        }
        if (oldVersion < 77) {
            db.execSQL("CREATE INDEX version_index_1 on versions (server_id, table_type)");
        }
        if (oldVersion < 78) {
            // Same composite index onCreate builds for highlights.
            db.execSQL("create index highlight_index_1 on highlight (book_id, block_number, start_index)");
        }
        if (oldVersion < 79) {
            // Rewrites every note body, replacing each X'0A' byte with the text <br>.
            db.execSQL("update notes set body = replace(body , X'0A', '<br>')");
        }
        if (oldVersion < 80) {
            try {
                // Turns the boolean notes_open_dialog into a string: true, or a missing key,
                // becomes "ask", and false becomes "dont_ask". The old key is removed and
                // committed first, because a SharedPreferences key keeps a single type. Any
                // failure is swallowed so the upgrade continues.
                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
                boolean saveWithoutDialog = prf.getBoolean("notes_open_dialog", true);
                prf.edit().remove("notes_open_dialog").commit();
                prf.edit().putString("notes_open_dialog", saveWithoutDialog ? "ask" : "dont_ask").commit();
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 81) {
            db.execSQL("CREATE TABLE dictionaries("
                    + "_id INTEGER PRIMARY KEY, " +
                    "name TEXT, " +
                    "desc TEXT, " +
                    "version INTEGER, " +
                    "primaryLang TEXT, " +
                    "secondaryLang TEXT, " +
                    "_order INTEGER, " +
                    "active INTEGER, " +
                    "db_path TEXT)");
        }
        if (oldVersion < 82) {
            // Sets ref_book_title to NULL in every row of ReferenceTable's table.
            db.execSQL("update " + ReferenceTable.TABLE_NAME + " set ref_book_title = null;");
        }
        if (oldVersion < 83) {
            db.execSQL("drop TABLE IF EXISTS " + ReferenceTable.TABLE_NAME);
        }
        if (oldVersion < 84) {
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_ar TEXT;");
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_en TEXT;");
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_az TEXT;");
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title TEXT;");
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_title TEXT;");
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_author TEXT;");
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_publisher TEXT;");
            // Existing catalogue rows have no values in the new normalized columns, and they are
            // deleted along with the baseurlversion preference.
            db.delete("offline_list_books", null, null);
            db.delete("offline_list_books_subject", null, null);
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("baseurlversion").commit();

        }
        if (oldVersion < 85) {
            // Existing messages get a NULL version, which getMessageVersions reads as 0.
            db.execSQL("ALTER TABLE messages ADD COLUMN version Integer;");

        }
        if (oldVersion < 86) {
            // Maps the stored reader setting from the old numbering to the new one.
            ReaderSettings sets = ReaderSettings.getInstance(context);
            // i is read once, and every test compares against it, so the mappings do not chain: 1
            // becomes 2 and is not then turned into 6 by the next check. The full map is 1 to 2, 2
            // to 6, 3 to 7, 4 to 8, 5 to 4, 6 to 9 and 7 to 10; any other value stays as it is.
            int i = sets.getDisplayMode();
            if (i==1){
                sets.setDisplayMode(2);
            }
            if (i==2){
                sets.setDisplayMode(6);
            }
            if (i==3){
                sets.setDisplayMode(7);
            }
            if (i==4){
                sets.setDisplayMode(8);
            }
            if (i==5){
                sets.setDisplayMode(4);
            }
            if (i==6){
                sets.setDisplayMode(9);
            }
            if (i==7){
                sets.setDisplayMode(10);
            }
        }
    }


}
