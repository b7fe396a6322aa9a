/*
 * Makes one collection match another in place and returns that same collection. First, elements of
 * the original that have no counterpart in the augmenting collection are removed. Then augmenting
 * elements that have no counterpart are added. purge and insert run these passes with nested
 * linear scans, so cost grows with the product of the sizes. A match is a comparator result of 0.
 * The merge variant also passes each original and its first counterpart to a merge function
 * between the two passes.
 */
package com.dorlatro.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.function.BiFunction;

public class CollectionMergeFunction<T> {
    /**
     * Returns 0 for equal elements and 1 otherwise, so it can decide matches but not order.
     */
    private class EqualsComparator<C> implements Comparator<C> {
        public int compare(C o1, C o2) {
            return o1.equals(o2)? 0: 1;
        }
    }



    /**
     * Removal goes through the iterator, so originalSet must support iterator removal.
     */
    private Collection<T> purge(Collection<T> originalSet, Collection<T> augmentingSet, Comparator<T> comparator) {
        Iterator<T> oItr = originalSet.iterator();
        while (oItr.hasNext()) {
            T o = oItr.next();

            boolean doRemove = true;
            Iterator<T> aItr = augmentingSet.iterator();
            while (aItr.hasNext()) {
                T a = aItr.next();
                if (comparator.compare(o, a) != 0) { continue; }

                doRemove = false;
                break;
            }
            if (doRemove) { oItr.remove(); }
        }
        return originalSet;
    }

    private Collection<T> insert(Collection<T> originalSet, Collection<T> augmentingSet, Comparator<T> comparator) {
        // Add any new items to keep set
        Iterator<T> aItr = augmentingSet.iterator();
        while (aItr.hasNext()) {
            T a = aItr.next();
            boolean doAdd = true;
            Iterator<T> oItr = originalSet.iterator();
            while (oItr.hasNext()) {
                T o = oItr.next();
                if (comparator.compare(o, a) != 0) { continue; }

                doAdd = false;
                break;
            }
            // An element added here is seen by later scans, so an augmenting element equal to an
            // earlier one is not added twice.
            if (doAdd) { originalSet.add(a); }
        }
        return originalSet;
    }

    public Collection<T> apply(Collection<T> originalSet, Collection<T> augmentingSet) {
        return apply(originalSet, augmentingSet, new EqualsComparator());
    }

    public Collection<T> apply(Collection<T> originalSet, Collection<T> augmentingSet, Comparator<T> comparator) {
        // An empty original takes every augmenting element as is, and an empty augmenting
        // collection clears the original.
        if (originalSet.size() <= 0) {
            originalSet.addAll(augmentingSet);
            return originalSet;
        } else if (augmentingSet.size() <= 0) {
            originalSet.clear();
            return originalSet;
        }

        Collection<T> resultSet = purge(originalSet, augmentingSet, comparator);
        resultSet = insert(resultSet, augmentingSet, comparator);
        return resultSet;
    }

    public Collection<T> apply(
            Collection<T> originalSet,
            Collection<T> augmentingSet,
            BiFunction<T,T,T> mergeFunction) {
        return apply(originalSet, augmentingSet, new EqualsComparator(), mergeFunction);
    }

    public Collection<T> apply(
            Collection<T> originalSet,
            Collection<T> augmentingSet,
            Comparator<T> comparator,
            BiFunction<T,T,T> mergeFunction) {
        if (originalSet.size() <= 0) {
            originalSet.addAll(augmentingSet);
            return originalSet;
        } else if (augmentingSet.size() <= 0) {
            originalSet.clear();
            return originalSet;
        }

        Collection<T> resultSet = purge(originalSet, augmentingSet, comparator);

        // Update extent of all data from data set that exist in result set.
        Iterator<T> aItr = augmentingSet.iterator();
        while (aItr.hasNext()) {
            T a = aItr.next();
            Iterator<T> oItr = originalSet.iterator();
            while (oItr.hasNext()) {
                T o = oItr.next();
                if (comparator.compare(o, a) != 0) { continue; }

                // The return value is discarded, so the merge function must act by changing o;
                // only the first matching original is merged.
                mergeFunction.apply(o, a);
                break;
            }
        }

        resultSet = insert(resultSet, augmentingSet, comparator);
        return resultSet;
    }
}
