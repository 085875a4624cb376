/* Stand-in for the ad service's AdSize: a width and height in dp, FULL_WIDTH meaning the parent's width. */
package com.google.android.gms.ads;

public class AdSize {
    public static final int FULL_WIDTH = -1;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
