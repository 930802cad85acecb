package com.valrovo.reader.gui.logic;

import android.content.Intent;

import com.valrovo.reader.MyApplication;

public final class LibraryListState {

    // The open book lists listen for this broadcast and load again.
    public static void invalidate() {
        // Only receivers registered for this exact action string reload.
        MyApplication.appContext.sendBroadcast(new Intent("com.valrovo.action_change_book_list"));
    }
}
