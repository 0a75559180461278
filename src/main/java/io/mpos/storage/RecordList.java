/*
 * Ordered list of records returned by collection reads, with null-safe access to the first entry
 * and equality based on the underlying list.
 */
package io.mpos.storage;

import java.util.ArrayList;
import java.util.List;

public class RecordList<T> {
    private List<Record<T>> records;

    public RecordList(Record<T> entry) {
        this.records = new ArrayList<>();
        this.records.add(entry);
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show through
     * getRecords.
     */
    public RecordList(List<Record<T>> entries) {
        this.records = entries;
    }

    /**
     * Returns null both for a null list and for an empty one.
     */
    public Record<T> first() {
        if (this.records == null || this.records.size() == 0) {
            return null;
        }
        return this.records.get(0);
    }
    
    public List<Record<T>> getRecords() {
        return this.records;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordList<?> that = (RecordList<?>) o;

        return records != null ? records.equals(that.records) : that.records == null;
    }

    @Override
    public int hashCode() {
        return records != null ? records.hashCode() : 0;
    }
}
