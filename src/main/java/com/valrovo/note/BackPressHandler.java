package com.valrovo.note;

/**
 * Lets a page take the back press before the activity does.
 */
public interface BackPressHandler {

    // Returns true when the back press was used.
    boolean onBackPressed();
}
