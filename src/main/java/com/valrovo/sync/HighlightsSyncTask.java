package com.valrovo.sync;

public final class HighlightsSyncTask extends SyncTable {

    // book_id stays local: Highlight.onSynced attaches pulled highlights to the book with their book_number.
    public HighlightsSyncTask() {
        // related_id has no "=T" mark, so its local value travels unchanged.
        super(0, "start_index,block_number,end_index,color,description_title,description_text,note,page_in_book,related_id,ref,book_number", -1);
    }
}
