/*
 * Robolectric tests of MainActivity's book list tabs. Each test starts from fresh singletons and
 * three books, opens the activity in a given show mode, and checks what the RecyclerView shows and
 * in what order. Helpers find a tab's fragment by its "list" + tab tag, wait for rows to appear,
 * touch the rows' centres and pick option items. The tests cover the three display modes, the
 * favourites tab, selection and deletion, dragging, and reloading after outside changes.
 */
package com.valrovo.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.valrovo.TestSupport;
import com.valrovo.reader.MainActivity;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    private LibraryDatabase db;

    @Before
    public void setUp() throws Exception {
        // Cleared first, or the singletons would hand this test the previous test's database.
        TestSupport.resetSingletons();
        db = LibraryDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (int n = 1; n <= 3; n++) db.addBook(book(n));
        // Books 1 and 3 are favourites; the user order is the reverse of the numbers.
        db.getDatabase().execSQL("update books set user_order = 9 - book_number, is_favorite = book_number % 2");
    }

    private static Book book(int n) {
        // Each book's folder is /books/n, which the tap test expects as the view intent's URI.
        return new Book(0, "Title " + n, "Author", null, "/books/" + n, null, n, 0, 0, 0, null, 1, 1, null, "fa", 0, 0, 0);
    }

    private static ActivityController<MainActivity> start(int mode) {
        // commit rather than apply, so the mode is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("book_list_show_mode", mode).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static BookListDragableFragment list(MainActivity activity, int tab) {
        return (BookListDragableFragment) activity.getFragmentManager().findFragmentByTag("list" + tab);
    }

    // Waits until the tab's list shows these books, in this order.
    private static RecyclerView shown(MainActivity activity, int tab, int... books) throws InterruptedException {
        RecyclerView view = ((DragListView) list(activity, tab).getView().findViewById(R.id.listView)).getRecyclerView();
        // A width above zero means layout has run, so the child positions that touch relies on are
        // real.
        TestSupport.waitFor(() -> view.getChildCount() == books.length && view.getWidth() > 0);
        for (int i = 0; i < books.length; i++) {
            assertEquals("Title " + books[i], ((TextView) view.getChildAt(i).findViewById(R.id.title)).getText());
        }
        return view;
    }

    private static void touch(RecyclerView view, int action, int position) {
        // Events go to the list's parent view, at the centre of the row's bounds.
        View at = view.getChildAt(position);
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                (at.getLeft() + at.getRight()) / 2f, (at.getTop() + at.getBottom()) / 2f, 0));
    }

    private static void longPress(RecyclerView view, int position) {
        // Pending work runs first, then a second of looper time passes with the finger down, long
        // enough to count as a long press.
        shadowOf(Looper.getMainLooper()).idle();
        touch(view, MotionEvent.ACTION_DOWN, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void select(MainActivity activity, int id) {
        // The item is taken from the options menu Robolectric recorded for the activity, as a
        // user's pick would be.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
    }

    @Test
    public void showsTheBooksInEveryModeAndTheFavourites() throws Exception {
        // Modes 0, 1 and 2 each run on a new activity; mode 0 is the grid, and mode 2 has no cover
        // view.
        for (int mode = 0; mode < 3; mode++) {
            ActivityController<MainActivity> controller = start(mode);
            MainActivity activity = controller.get();
            // user_order 6, 7 and 8 for books 3, 2 and 1 gives this order.
            RecyclerView view = shown(activity, 0, 3, 2, 1);
            // The grid puts two columns of 108 dp side by side on the 320 dp screen; the lists stack the books.
            assertEquals(mode == 0, view.getChildAt(1).getTop() == 0);
            ImageView cover = view.getChildAt(0).findViewById(R.id.cover);
            assertTrue(mode == 2 ? cover == null : cover.getDrawable() != null);
            if (mode == 0) {
                // A view made again for the same fragment shows the list again.
                activity.getFragmentManager().beginTransaction().detach(list(activity, 0)).commitNow();
                activity.getFragmentManager().beginTransaction().attach(list(activity, 0)).commitNow();
                shown(activity, 0, 3, 2, 1);
                activity.getActionBar().setSelectedNavigationItem(1);
                shadowOf(Looper.getMainLooper()).idle();
                // The favourites tab shows only books 1 and 3, still in user order.
                shown(activity, 1, 3, 1);
                // A recreated activity finds its lists again: their tabs keep their titles.
                controller.recreate();
                assertEquals("Favorites", controller.get().getActionBar().getTabAt(1).getText());
            }
            // Each mode's activity is torn down before the next one is built.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void longPressSelectsAndSelectedBooksAreDeleted() throws Exception {
        MainActivity activity = start(1).get();
        RecyclerView view = shown(activity, 0, 3, 2, 1);
        BookListAdapter adapter = list(activity, 0).adapter;
        // Outside selection mode, a long press selects the first row and adds the remove item.
        longPress(view, 0);
        assertTrue(adapter.getItemList().get(0).selected);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.remove));
        // Back leaves selection mode and clears the selection; the item that selects all,
        // Menu.FIRST + 119, is gone again.
        activity.onBackPressed();
        assertFalse(adapter.isSelectionMode() || adapter.getItemList().get(0).selected);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST + 119));

        longPress(view, 1);
        select(activity, Menu.FIRST + 119);
        for (BookListItem item : adapter.getItemList()) assertTrue(item.selected);
        // Tapping the second row in selection mode deselects book 2, so the remove deletes books 3
        // and 1.
        view.getChildAt(1).performClick();
        select(activity, R.id.remove);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only book 2 remains, both on screen and in the database.
        shown(activity, 0, 2);
        assertEquals(1, db.getBooksSorted("user_order").length);
        assertFalse(adapter.isSelectionMode());
    }

    @Test
    public void aDraggedBookKeepsItsPlace() throws Exception {
        ActivityController<MainActivity> controller = start(0);
        RecyclerView view = shown(controller.get(), 0, 3, 2, 1);
        // Outside selection mode a long press selects; in it, a long press picks the book up.
        longPress(view, 0);
        // Lifting the finger ends the first press and leaves the first row selected.
        touch(view, MotionEvent.ACTION_UP, 0);
        longPress(view, 0);
        // The second press picks up book 3; moving to row 1 and releasing over row 2 drops it
        // last.
        touch(view, MotionEvent.ACTION_MOVE, 1);
        touch(view, MotionEvent.ACTION_UP, 2);
        shown(controller.get(), 0, 2, 1, 3);
        controller.pause().stop().destroy();
        // The new order 2, 1, 3 is read back from storage by a new activity in mode 2.
        shown(start(2).get(), 0, 2, 1, 3);
    }

    @Test
    public void aChangeReloadsTheListAndATapOpensTheBook() throws Exception {
        ActivityController<MainActivity> controller = start(0);
        MainActivity activity = controller.get();
        shown(activity, 0, 3, 2, 1);
        // A book added while paused, with no broadcast, shows after resume.
        controller.pause();
        // The insert goes straight to SQL, bypassing addBook, so only the resume can show it;
        // user_order 9 puts it last.
        db.getDatabase().execSQL("insert into books (title, book_number, user_order) values ('Title 5', 5, 9)");
        controller.resume();
        shown(activity, 0, 3, 2, 1, 5);
        // A book added through addBook while the activity runs shows without a pause, at the top.
        db.addBook(book(4));
        // Row 1 is now book 3, and tapping it opens its folder as a file URI.
        shown(activity, 0, 4, 3, 2, 1, 5).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file:///books/3", intent.getDataString());
    }
}
