package com.valrovo.reader.gui.storage;

import android.os.Handler;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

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
                File newDir = new File(installFolder, oldDir.getName());
                if (oldDir.equals(newDir))
                    continue;
                try {
                    if (oldDir.exists())
                        move(oldDir.toPath(), newDir.toPath());
                    String picPath = book.getPicPath();
                    if (picPath != null && picPath.startsWith(oldDir.getPath()))
                        picPath = newDir.getPath() + picPath.substring(oldDir.getPath().length());
                    book.setPaths(newDir.getPath(), picPath);
                    db.updateBook(book, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (onComplete != null)
            handler.post(onComplete);
    }

    // A rename where it can be done, else a copy of every file followed by the delete of the old ones.
    private static void move(Path from, Path to) throws IOException {
        if (from.toFile().renameTo(to.toFile()))
            return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target);
            }
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }
}
