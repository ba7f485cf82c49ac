/*
 * Mutable pair of two ints, first and second, in public fields.
 */
package com.solnerio.logging.model;

public class IntPair {
    public int first, second;

    public IntPair(int f, int s) {
        this.first = f;
        this.second = s;
    }
}
