/*
 * Two-argument function returning a result, used by CollectionUtils for matching and reducing.
 */
package com.unity3d.tools.device.collections;

public interface BiMapper<P1,P2,R> {
    R apply(P1 p1, P2 p2);
}
