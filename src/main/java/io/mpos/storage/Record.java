/*
 * Wrapper around one stored value; two records are equal when their values are equal, with two
 * null values counted as equal.
 */
package io.mpos.storage;

public class Record<T> {
    private T value;

    public Record(T value) {
        this.value = value;
    }

    public T getValue() {
        return this.value;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Record<?> record = (Record<?>) o;

        return value != null ? value.equals(record.value) : record.value == null;

    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }
}
