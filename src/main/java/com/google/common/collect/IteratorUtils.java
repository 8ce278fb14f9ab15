/*
 * Static helpers that consume, search, filter or remove through an Iterator, plus a shared empty
 * iterator and a one-element iterator. Every helper that takes an iterator advances it, so the
 * iterator cannot be reread from the start afterwards. filter advances its source only when the
 * returned view is read. clear, pollNext, removeAll and removeIf need an iterator that supports
 * remove.
 */
package com.google.common.collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

public final class IteratorUtils {
   /**
    * The cast is unchecked, but the shared instance never returns an element, so one object serves
    * every element type.
    */
   static <T> Iterator<T> emptyIterator() {
      return (Iterator<T>) IteratorUtils.EmptyIterator.INSTANCE;
   }

   public static <T> boolean addAll(Collection<T> addTo, Iterator<? extends T> iterator) {
      Preconditions.checkNotNull(addTo);
      Preconditions.checkNotNull(iterator);
      boolean wasModified = false;

      while(iterator.hasNext()) {
         // The |= keeps adding after the first true. The result is true if any add changed the
         // collection.
         wasModified |= addTo.add(iterator.next());
      }

      return wasModified;
   }

   public static <T> boolean any(Iterator<T> iterator, Predicate<? super T> predicate) {
      // Stops at the first match and leaves the rest of the iterator unread.
      return indexOf(iterator, predicate) != -1;
   }

   static void clear(Iterator<?> iterator) {
      Preconditions.checkNotNull(iterator);

      while(iterator.hasNext()) {
         iterator.next();
         iterator.remove();
      }

   }

   /**
    * A null element is matched with ==, any other element with element.equals, so the sought
    * element's equals decides.
    */
   public static boolean contains(Iterator<?> iterator, @CheckForNull Object element) {
      if (element == null) {
         while(iterator.hasNext()) {
            if (iterator.next() == null) {
               return true;
            }
         }
      } else {
         while(iterator.hasNext()) {
            if (element.equals(iterator.next())) {
               return true;
            }
         }
      }

      return false;
   }

   public static boolean elementsEqual(Iterator<?> iterator1, Iterator<?> iterator2) {
      while(true) {
         if (iterator1.hasNext()) {
            // Both iterators advance together, and a mismatch or iterator2 ending first gives
            // false. Example: 1,2 against 1,2,3 consumes both pairs, then iterator1 ends while
            // iterator2 still has 3, so the result is false.
            if (iterator2.hasNext() && Objects.equal(iterator1.next(), iterator2.next())) {
               continue;
            }

            return false;
         }

         return !iterator2.hasNext();
      }
   }

   public static <T> UnmodifiableIterator<T> filter(final Iterator<T> unfiltered, final Predicate<? super T> predicate) {
      Preconditions.checkNotNull(unfiltered);
      Preconditions.checkNotNull(predicate);
      return new AbstractIterator<T>() {
         @Override
         @CheckForNull
         protected T computeNext() {
            // Skips rejected elements. endOfData marks the end once the source runs out.
            while(unfiltered.hasNext()) {
               T element = unfiltered.next();
               if (predicate.apply(element)) {
                  return element;
               }
            }

            return this.endOfData();
         }
      };
   }

   public static <T> T find(Iterator<T> iterator, Predicate<? super T> predicate) {
      Preconditions.checkNotNull(iterator);
      Preconditions.checkNotNull(predicate);

      T t;
      do {
         // With no match this throws NoSuchElementException. A match leaves the iterator just
         // after the matching element.
         if (!iterator.hasNext()) {
            throw new NoSuchElementException();
         }

         t = iterator.next();
      } while(!predicate.apply(t));

      return t;
   }

   public static <T> T getLast(Iterator<T> iterator) {
      T current;
      do {
         // next runs before any hasNext check, so an empty iterator fails here instead of
         // returning null.
         current = iterator.next();
      } while(iterator.hasNext());

      return current;
   }

   public static <T> T getLastOrDefault(Iterator<? extends T> iterator, T defaultValue) {
      return iterator.hasNext() ? getLast(iterator) : defaultValue;
   }

   public static <T> T getNextOrDefault(Iterator<? extends T> iterator, T defaultValue) {
      return iterator.hasNext() ? iterator.next() : defaultValue;
   }

   public static <T> int indexOf(Iterator<T> iterator, Predicate<? super T> predicate) {
      Preconditions.checkNotNull(predicate, "predicate");

      // Returns the zero-based position of the first match, or -1 if none. For example, elements
      // a, b, c with a predicate matching b give 1.
      for(int i = 0; iterator.hasNext(); ++i) {
         T current = iterator.next();
         if (predicate.apply(current)) {
            return i;
         }
      }

      return -1;
   }

   @CheckForNull
   static <T> T pollNext(Iterator<T> iterator) {
      // Returns and removes the head, or null when empty. A null result can therefore also mean
      // the head element was null.
      if (iterator.hasNext()) {
         T result = iterator.next();
         iterator.remove();
         return result;
      } else {
         return null;
      }
   }

   public static boolean removeAll(Iterator<?> removeFrom, Collection<?> elementsToRemove) {
      Preconditions.checkNotNull(elementsToRemove);

      boolean modified = false;
      // elementsToRemove.contains runs once per element, so its speed sets the cost of the loop.
      while(removeFrom.hasNext()) {
         if (elementsToRemove.contains(removeFrom.next())) {
            removeFrom.remove();
            modified = true;
         }
      }

      return modified;
   }

   public static <T> boolean removeIf(Iterator<T> removeFrom, Predicate<? super T> predicate) {
      Preconditions.checkNotNull(predicate);

      boolean modified = false;
      while(removeFrom.hasNext()) {
         if (predicate.apply(removeFrom.next())) {
            removeFrom.remove();
            modified = true;
         }
      }

      return modified;
   }

   public static <T> UnmodifiableIterator<T> singletonIterator(final T value) {
      return new UnmodifiableIterator<T>() {
         // Set by the first next. After that hasNext is false and next throws.
         boolean done;

         @Override
         public boolean hasNext() {
            return !this.done;
         }

         @Override
         public T next() {
            if (this.done) {
               throw new NoSuchElementException();
            } else {
               this.done = true;
               return value;
            }
         }
      };
   }

   private static enum EmptyIterator implements Iterator<Object> {
      INSTANCE;

      @Override
      public boolean hasNext() {
         return false;
      }

      @Override
      public Object next() {
         throw new NoSuchElementException();
      }

      @Override
      public void remove() {
         // This iterator never returns an element, so remove is always called with nothing to
         // remove.
         CollectPreconditions.checkRemove(false);
      }
   }
}
