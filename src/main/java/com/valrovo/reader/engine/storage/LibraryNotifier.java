package com.valrovo.reader.engine.storage;

import java.util.Observable;

// Tells the library's observers that the database changed.
final class LibraryNotifier extends Observable {

    LibraryNotifier(LibraryDatabase database) {
    }

    /**
     * Public so that the database can mark a change; notifyObservers does nothing unless this was
     * called first.
     */
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}
