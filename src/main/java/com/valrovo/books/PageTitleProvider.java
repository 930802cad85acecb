package com.valrovo.books;

// A page shown as a tab: its title and icon.
public interface PageTitleProvider {

    /**
     * The text shown on the page's tab.
     */
    String getTitle();

    /**
     * A drawable resource id, used as the tab's icon.
     */
    int getIcon();
}
