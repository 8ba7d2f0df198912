/*
 * Four public final int fields give a rectangle's position and size, fixed once the object is
 * built.
 */
package com.altero.pugpig.ui;

public class Rect {

    public final int x, y, width, height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
