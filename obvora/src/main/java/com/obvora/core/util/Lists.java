/*
 * Wraps get and remove at either end of a list behind an emptiness check, so an empty list raises
 * NoSuchElementException rather than the IndexOutOfBoundsException from List.get or remove.
 */
package com.obvora.core.util;

import java.util.List;
import java.util.NoSuchElementException;

/** Small list accessors and removals that throw NoSuchElementException on an empty list. */
public final class Lists {
    private Lists() {}

    private static void requireElement(List<?> values) { if (values.isEmpty()) throw new NoSuchElementException(); }
    public static <T> T first(List<T> values) { requireElement(values); return values.get(0); }
    public static <T> T last(List<T> values) { requireElement(values); return values.get(values.size() - 1); }
    public static <T> T removeFirst(List<T> values) { requireElement(values); return values.remove(0); }
    public static <T> T removeLast(List<T> values) { requireElement(values); return values.remove(values.size() - 1); }
}
