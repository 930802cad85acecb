package com.valrovo.books;

// The column count of the shown list, and the size a grid cell's cover takes from it.
final class SpanCalculator {
    int spanCount;

    SpanCalculator(int spanCount) {
        this.spanCount = spanCount;
    }

    // A cover keeps the 2:3 shape of a book in the width of one column.
    int coverHeight(int listWidth) {
        // Integer steps, divided first. For example, 1080 / 3 = 360, then 360 * 3 / 2 = 540. A
        // spanCount of 0 throws ArithmeticException.
        return listWidth / spanCount * 3 / 2;
    }
}
