package com.valrovo.reader.gui.storage;

// The size of a book cell in the grid, and the screen it is laid out on, in pixels.
public final class ScreenLayout {

    public final int cellWidth;
    public final int cellHeight;
    public final int screenWidth;
    /**
     * Pixels per density-independent pixel. A 320 dpi screen gives 2.0.
     */
    public final float density;
    public final int screenHeight;

    /**
     * density sits between the two screen sizes in the argument list.
     */
    public ScreenLayout(int cellWidth, int cellHeight, int screenWidth, float density, int screenHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.screenWidth = screenWidth;
        this.density = density;
        this.screenHeight = screenHeight;
    }
}
