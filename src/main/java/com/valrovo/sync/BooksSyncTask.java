package com.valrovo.sync;

public final class BooksSyncTask extends SyncTable {

    // The book number (slot 8) lets the server match the same book pushed from two devices.
    public BooksSyncTask() {
        // book_number is column 3; after the five leading fields it travels in slot 8.
        super(3, "title,dir_path,pic_path,book_number,author,description,year,subject,subject_1,subject_2,version,build_version,lang,"
                + "is_favorite,reader_info_isfirst,reader_info_islast,reader_info_page,reader_info_pos,last_read_time,user_order", 8);
    }
}
