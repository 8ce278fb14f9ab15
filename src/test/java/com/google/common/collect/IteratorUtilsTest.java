/*
 * Exercises the public methods of IteratorUtils in one test, on small Integer iterators built by
 * it(). Where a method has two outcomes, both a matching and a non-matching case are tried. The
 * removal methods run on a list's own iterator, so the test can check that elements leave the list
 * itself.
 */
package com.google.common.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IteratorUtilsTest {

    private static Iterator<Integer> it(Integer... values) {
        // Each call builds a new list, so every returned iterator is fresh and independent of the
        // others.
        return new ArrayList<>(Arrays.asList(values)).iterator();
    }

    @Test
    public void publicCalls() {
        List<Integer> target = new ArrayList<>(Arrays.asList(1));
        // addAll appends after the existing elements and returns true because the target changed.
        assertTrue(IteratorUtils.addAll(target, it(2, 3)));
        assertEquals(Arrays.asList(1, 2, 3), target);

        assertTrue(IteratorUtils.any(it(1, 4), x -> x > 3));
        assertFalse(IteratorUtils.any(it(1, 2), x -> x > 3));

        // A null target matches a null element.
        assertTrue(IteratorUtils.contains(it(1, null), null));
        assertTrue(IteratorUtils.contains(it(1, 2), 2));
        assertFalse(IteratorUtils.contains(it(1, 2), 5));

        assertTrue(IteratorUtils.elementsEqual(it(1, 2), it(1, 2)));
        // The lengths must match in both directions: a shorter first iterator and a shorter second
        // iterator are each unequal.
        assertFalse(IteratorUtils.elementsEqual(it(1, 2), it(1)));
        assertFalse(IteratorUtils.elementsEqual(it(1), it(1, 2)));

        List<Integer> even = new ArrayList<>();
        IteratorUtils.filter(it(1, 2, 3, 4), x -> x % 2 == 0).forEachRemaining(even::add);
        assertEquals(Arrays.asList(2, 4), even);

        assertEquals(Integer.valueOf(3), IteratorUtils.find(it(1, 3, 5), x -> x > 2));
        // find throws when nothing matches, whereas the OrDefault variants below return the given
        // default.
        assertThrows(NoSuchElementException.class, () -> IteratorUtils.find(it(1), x -> x > 2));

        assertEquals(Integer.valueOf(3), IteratorUtils.getLast(it(1, 2, 3)));
        assertThrows(NoSuchElementException.class, () -> IteratorUtils.getLast(it()));
        assertEquals(Integer.valueOf(9), IteratorUtils.getLastOrDefault(it(), 9));
        assertEquals(Integer.valueOf(1), IteratorUtils.getNextOrDefault(it(1, 2), 9));
        assertNull(IteratorUtils.getNextOrDefault(it(), null));

        // indexOf is zero-based, so 7 is at index 2; -1 means no element matched.
        assertEquals(2, IteratorUtils.indexOf(it(5, 6, 7), x -> x == 7));
        assertEquals(-1, IteratorUtils.indexOf(it(5), x -> x == 7));

        List<Integer> source = new ArrayList<>(Arrays.asList(1, 2, 3, 2));
        // Both 2s are removed in one pass, and true reports that something was removed.
        assertTrue(IteratorUtils.removeAll(source.iterator(), Collections.singleton(2)));
        assertEquals(Arrays.asList(1, 3), source);
        // removeIf returns false when no element matches, and the list is left as it was.
        assertFalse(IteratorUtils.removeIf(source.iterator(), x -> x > 5));
        assertTrue(IteratorUtils.removeIf(source.iterator(), x -> x > 2));
        assertEquals(Arrays.asList(1), source);

        Iterator<String> one = IteratorUtils.singletonIterator("a");
        assertEquals("a", one.next());
        assertFalse(one.hasNext());
        // After its one element, the singleton iterator throws like any exhausted iterator.
        assertThrows(NoSuchElementException.class, one::next);
    }
}
