/*
 * Runs on its own thread: it reads every book from the library database and moves each book folder
 * under the current install path. It then rewrites the book's directory and cover paths to match,
 * saves the row, and posts the completion callback to the given handler. Books with no directory,
 * or already in place, are skipped. A failed move is only logged, and the loop goes on to the next
 * book.
 */
package com.valrovo.reader.gui.storage;

import android.os.Handler;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;
import com.valrovo.reader.engine.util.FileUtils;

import java.io.File;
import java.io.IOException;

// After the base folder changed: moves each stored book's folder into the new install folder, and
// its stored paths with it, then runs onComplete through the handler.
final class UpdateThread extends Thread {

    private final Runnable onComplete;
    private final Handler handler;

    UpdateThread(Runnable onComplete, Handler handler) {
        this.onComplete = onComplete;
        this.handler = handler;
    }

    @Override
    public void run() {
        LibraryDatabase db = LibraryDatabase.getDefaultInstance();
        File installFolder = new File(StoragePaths.getInstallPathWithContext(MyApplication.appContext));
        Book[] books = db.getAllBooks();
        if (books != null) {
            for (Book book : books) {
                if (book.getDirPath() == null)
                    continue;
                File oldDir = new File(book.getDirPath());
                // The new folder keeps the old folder's last name, so /old/base/12 becomes
                // <install>/12.
                File newDir = new File(installFolder, oldDir.getName());
                if (oldDir.equals(newDir))
                    continue;
                try {
                    // A missing old folder is not an error: the stored paths are still rewritten
                    // to the new location.
                    if (oldDir.exists())
                        move(oldDir, newDir);
                    String picPath = book.getPicPath();
                    // Only a cover stored inside the old folder is re-rooted: with old dir /a/12,
                    // /a/12/cover.jpg becomes /b/12/cover.jpg.
                    if (picPath != null && picPath.startsWith(oldDir.getPath()))
                        picPath = newDir.getPath() + picPath.substring(oldDir.getPath().length());
                    book.setPaths(newDir.getPath(), picPath);
                    db.updateBook(book, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // onComplete may be null; the handler is used only when there is something to post.
        if (onComplete != null)
            handler.post(onComplete);
    }

    // A rename where it can be done, else a copy of every file followed by the delete of the old ones.
    private static void move(File from, File to) throws IOException {
        // renameTo returns false instead of throwing when it cannot move, for example across file
        // systems, which leads to the copy path.
        if (from.renameTo(to))
            return;
        copyTree(from, to);
        // The old tree is deleted only after the whole copy succeeded, since any copy failure
        // throws before this line.
        deleteTree(from);
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("Cannot create " + to);
            for (String name : from.list())
                copyTree(new File(from, name), new File(to, name));
        } else {
            FileUtils.copy(from, to);
        }
    }

    private static void deleteTree(File file) throws IOException {
        // listFiles gives null for a plain file, so the recursion ends there. Children go first
        // because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        if (!file.delete())
            throw new IOException("Cannot delete " + file);
    }
}
