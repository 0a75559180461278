/*
 * Supplies a typed storage collection for a given value class.
 */
package io.mpos.storage;

public interface CollectionProvider {
    <T> DbCollection<T> collectionFor(Class<T> clazz);
}
