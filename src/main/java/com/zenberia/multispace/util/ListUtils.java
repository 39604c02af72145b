/*
 * In-place list helpers: a null-or-empty check, a dedupe that keeps each element at the position
 * of its last occurrence, and a sort that writes its result back into a CopyOnWriteArrayList.
 */
package com.zenberia.multispace.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListUtils {
    public static boolean isEmpty(List list) {
        return (list == null || list.size() == 0);
    }

    /**
     * Equality follows equals and hashCode. For example, [a, b, a, c] becomes [b, a, c]. Since
     * result.remove scans the list, the work grows with the square of the size when there are many
     * repeats.
     */
    public static void dedupeKeepLast(List list){

        Set unique = new HashSet();
        List result = new ArrayList();

        for(Object element : list ){
            // If you can't add it, then it's not unique
            if (!unique.add(element)){
                result.remove(element); // So remove it, and add again
                result.add(element);
            }else{
                result.add(element);
            }
        }

        list.clear();
        list.addAll(result);
    }

    /**
     * Sorts an array snapshot and writes it back with clear then addAll. Those are two separate
     * writes, so a concurrent reader can see the list empty in between.
     */
    public static void sortList(CopyOnWriteArrayList list, Comparator comparator) {

        List copy = Arrays.asList(list.toArray());
        Collections.sort(copy, comparator);

        list.clear();
        list.addAll(copy);
    }
}
