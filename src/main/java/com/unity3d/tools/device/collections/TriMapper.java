/*
 * Three-argument function interface taking p1, p2 and p3 and returning an R.
 */
package com.unity3d.tools.device.collections;

public interface TriMapper<P1, P2, P3, R> {
    R apply(P1 p1, P2 p2, P3 p3);
}
