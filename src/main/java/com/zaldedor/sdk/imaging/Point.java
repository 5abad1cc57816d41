package com.zaldedor.sdk.imaging;

/**
 * Point exchanged with native code by field, in pixels.
 */
public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
