/*
 * Stores an integer rectangle and returns each edge scaled by the given density. For example, left
 * 10 at density 2.5 gives 25.0.
 */
package com.galbezo.plugin.models;

public class NMRect {
    public int left, top, right, bottom;

    public float getLeft(float density) { return left * density; }
    public float getTop(float density) { return top * density; }
    public float getRight(float density) { return right * density; }
    public float getBottom(float density) { return bottom * density; }
}
