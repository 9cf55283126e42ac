/*
 * Declares an integer range with minimum and maximum accessors.
 */
package org.w3c.dom.b;

public interface Bounds {
    public int getMin();

    public int getMax();

}
