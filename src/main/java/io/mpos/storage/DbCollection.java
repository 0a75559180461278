/*
 * Storage operations over one collection of values of type T, addressed by string identifier or by
 * offset and limit; every operation reports failure through the checked StorageException.
 */
package io.mpos.storage;

public interface DbCollection<T> {
    RecordList<T> fetchRange(int offset, int limit) throws StorageException;
    RecordList<T> fetchById(String id) throws StorageException;
    void deleteAll() throws StorageException;
    void insert(String id, Record<T> record) throws StorageException;
    void deleteRange(int offset, int limit) throws StorageException;
    void deleteById(String id) throws StorageException;
    void replace(String id, Record<T> record) throws StorageException;
    void update(String id, Record<T> record) throws StorageException;
}
