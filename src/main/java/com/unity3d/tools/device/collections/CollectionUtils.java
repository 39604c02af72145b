/*
 * Static helpers for list and map work, driven by the Mapper and BiMapper callbacks: filtering,
 * mapping, grouping, reducing, keying, matching removal and random picks. Helpers that return a
 * collection build a new one and leave their inputs unchanged, except removeMatching, which
 * returns the input list itself when either list is null or empty. Null handling differs by
 * helper: some accept a null input, while findFirst, groupBy, filter, toMap and the intersect,
 * union and difference helpers iterate the input directly.
 */
package com.unity3d.tools.device.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static <E> boolean isNullOrEmpty(Collection<E> c) {
        return c == null || c.isEmpty();
    }

    public static <E> boolean isEmptyArray(E[] a) {
        return a == null || a.length == 0;
    }

    public static <E> E findFirst(Collection<E> listToSearch, Mapper<E, Boolean> predicate) {
        for (E element : listToSearch) {
            // The predicate's Boolean is unboxed, so a null answer throws NullPointerException;
            // null is returned when nothing matches.
            if (predicate.apply(element)) {
                return element;
            }
        }
        return null;
    }

    public static <I, O> List<O> mapToList(Collection<I> input, Mapper<I, O> mapper) {
        if (isNullOrEmpty(input)) {
            return new ArrayList<>();
        }
        List<O> resultList = new ArrayList<>();

        for (I element : input) {
            O newElem = mapper.apply(element);
            resultList.add(newElem);
        }
        return resultList;
    }

    public static List intersect(List list1, List list2) {
        // Collections.copy needs a destination at least as long as the source, so a list of
        // list1.size() nulls is built first and then overwritten, giving a separate copy of list1.
        List list3 = new ArrayList(Arrays.asList(new Object[list1.size()]));
        Collections.copy(list3, list1);
        // Keeps list1's order and duplicates, e.g. [a,a,b] intersected with [a] gives [a,a].
        list3.retainAll(list2);
        return list3;
    }

    public static List union(List list1, List list2) {
        List list3 = new ArrayList(Arrays.asList(new Object[list1.size()]));
        Collections.copy(list3, list1);
        // No de-duplication, e.g. [a,b] with [b,c] gives [a,b,b,c].
        list3.addAll(list2);
        return list3;
    }

    public static List difference(List list1, List list2) {
        List list3 = new ArrayList(Arrays.asList(new Object[list1.size()]));
        Collections.copy(list3, list1);
        // removeAll drops every occurrence, e.g. [a,a,b] minus [a] gives [b].
        list3.removeAll(list2);
        return list3;
    }

    @SafeVarargs
    public static <E> ArrayList<E> listOf(E... elements) {
        ArrayList<E> list = new ArrayList<>();
        if (elements != null) {
            Collections.addAll(list, elements);
        }
        return list;
    }

    public static <T, P> List<T> removeMatching(List<T> listToClean, List<P> valuesToRemove, BiMapper<T, P, Boolean> isMatchingMapper) {
        if (isNullOrEmpty(listToClean) || isNullOrEmpty(valuesToRemove)) {
            return listToClean;
        }
        // Removal works on a copy so the loop over listToClean is not disturbed; each match
        // removes one element equal to t by equals.
        List<T> resultList = new ArrayList<>(listToClean);

        for (T t : listToClean) {
            for (P p : valuesToRemove) {
                if (isMatchingMapper.apply(t, p)) {
                    resultList.remove(t);
                    // Stop at the first matching value so the same element is not removed twice.
                    break;
                }
            }
        }
        return resultList;
    }

    public static <E, T> Map<T, List<E>> groupBy(List<E> listToGroup, Mapper<E, T> groupingMapper) {
        HashMap<T, List<E>> resultMap = new HashMap<>();

        for (E element : listToGroup) {
            T key = groupingMapper.apply(element);
            // Elements keep their input order within each group, and HashMap also accepts a null
            // key.
            if (resultMap.get(key) != null) {
                resultMap.get(key).add(element);
            } else {
                List<E> subList = new ArrayList<>();
                subList.add(element);
                resultMap.put(key, subList);
            }
        }

        return resultMap;
    }

    public static <E> boolean containsAny(E needle, E... haystack) {
        if (needle == null || isEmptyArray(haystack)) {
            return false;
        }
        for (E element : haystack) {
            // Compared with needle.equals, so a null needle returns false early and null entries
            // in the haystack never match.
            if (needle.equals(element)) {
                return true;
            }
        }
        return false;
    }


    public static <E> E randomElement(List<E> source) {
        if (source == null || source.size() == 0) {
            return null;
        }
        int listSize = source.size();
        // Math.random() lies in [0,1), so the truncated index runs from 0 to size-1, e.g. size 3
        // and 0.99 give 2.97, which becomes index 2.
        return source.get((int) (Math.random() * listSize));
    }

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <E, OUT> OUT reduce(List<E> input, OUT initValue, BiMapper<E, OUT, OUT> reducer) {
        if (isNullOrEmpty(input)) {
            return initValue;
        }
        OUT result = initValue;
        for (E element : input) {
            // The reducer gets the element first and the running value second, e.g. summing
            // [1,2,3] from 0 gives 1, then 3, then 6.
            result = reducer.apply(element, result);
        }
        return result;
    }

    public static <E> List<E> filter(Collection<E> input, Mapper<E, Boolean> predicate) {
        List<E> filtered = new ArrayList<>();
        for (E item : input) {
            Boolean accepted = predicate.apply(item);
            if (accepted) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public static <K, V> Map<K, V> toMap(Collection<V> sourceCollection, Mapper<V, K> keyMapper) {
        Map<K, V> result = new HashMap<>();
        for (V value : sourceCollection) {
            // A repeated key keeps the last value mapped to it.
            result.put(keyMapper.apply(value), value);
        }
        return result;
    }

}
