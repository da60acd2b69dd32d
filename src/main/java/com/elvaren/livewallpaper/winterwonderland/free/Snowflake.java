package com.elvaren.livewallpaper.winterwonderland.free;

import android.graphics.RectF;

public class Snowflake {

    /**
     * Initialize a new snowflake at the given position, with the given attributes.
     *
     * @param x             : position in x
     * @param y             : position in y
     * @param size          : size of the snowflake
     * @param speed         : falling speed
     * @param xSpeed        : speed in x-direction
     */
    public Snowflake(final float x, final float y, final int size,
            final int speed, final int xSpeed) {
        this.x = x;
        this.startX = x;
        this.y = y;
        this.startY = y;

        this.size = size;

        this.fallSpeed = speed;
        this.driftSpeed = xSpeed;

        bounds = new RectF(x, y, x + size, y + size);
    }

    /**
     * Move this snowflake to a new position, given its
     * fallSpeed and driftSpeed
     */
    void update() {
        x += driftSpeed;
        y += fallSpeed;

        bounds.set(x, y, x + size, y + size);
    }

    /**
     * Move this snowflake by its speeds plus a displacement
     * scaled by a quarter of its size.
     *
     * @param dx    : Displacement in x
     * @param dy    : Displacement in y
     */
    void displace(float dx, float dy) {
        // size / 4 is integer division. Size 10 scales by 2, and any size below 4 scales by 0,
        // which leaves only the normal fall and drift.
        dx *= size / 4;
        dy *= size / 4;

        this.x = dx + (this.x + driftSpeed);
        this.y = this.y + fallSpeed + dy;

        bounds.set(this.x, this.y, this.x + size, this.y + size);
    }

    /**
     * Get whether or not this snowflake is below the screen.
     * @param screenHeight
     * @return true or false
     */
    boolean isBelow(final int screenHeight) {
        // y is the top edge, so this is true only once the whole flake has passed the bottom.
        return y >= screenHeight;
    }

    /**
     * Reset the snowflake to its original position.
     */
    void reset() {
        // Returns to the constructor position, so a reset flake repeats the same path.
        this.x = this.startX;
        this.y = this.startY;
        bounds.set(this.x, this.y, this.x + size, this.y + size);
    }

    RectF bounds;
    int size, fallSpeed, driftSpeed;
    float x, y;
    float startX, startY;

}
