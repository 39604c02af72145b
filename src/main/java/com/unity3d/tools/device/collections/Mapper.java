/*
 * One-argument function used by CollectionUtils for predicates, mapping, grouping and key
 * extraction.
 */
package com.unity3d.tools.device.collections;

public interface Mapper<I,O> {
    O apply(I input);
}
