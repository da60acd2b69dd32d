package com.elvaren.livewallpaper.winterwonderland.free;

import android.graphics.RectF;

/**
 *  A labelled rectangle with a position, a size and a kind.
 *
 */
public class SpriteRect {
    // coordinates and dimensions of a rectangle.
    float x, y;
    int height, width;
    // a label identifying the rectangle.
    String label;
    // what kind of item this rectangle represents.
    int kind;

    // bounding box built from the position and dimensions.
    RectF bounds;

    /**
     * Construct a rectangle from individual floats and integers.
     * @param x
     * @param y
     * @param height
     * @param width
     * @param label
     * @param kind
     */
    public SpriteRect(float x, float y, int height, int width, String label, int kind) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.label = label;
        this.kind = kind;
        // Built once from the constructor arguments, so later changes to x, y, width or height
        // leave it unchanged. Width extends right and height extends down.
        this.bounds = new RectF(x,y,x+width,y+height);
    }
}
