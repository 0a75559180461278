/*
 * A mutable pair with value-based equality. Two holders are equal when each component is equal or
 * both are null, and hashCode combines the component hashes, counting null as 0. Because the
 * setters change fields that equals and hashCode read, a holder stored as a map key or set element
 * must not be changed while stored.
 */
package io.mpos.shared.helper;

/**
 * Holds two values of given classes
 */
public class TwoValueHolder<F, S> {
    F mFirst;
    S mSecond;

    public TwoValueHolder(F first, S second) {
        mFirst = first;
        mSecond = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The instanceof check uses the raw type, so holders with different type arguments are
        // compared only by their contents.
        if (!(o instanceof TwoValueHolder)) {
            return false;
        }

        TwoValueHolder holder = (TwoValueHolder) o;

        if (mFirst != null ? !mFirst.equals(holder.mFirst) : holder.mFirst != null) {
            return false;
        }

        if (mSecond != null ? !mSecond.equals(holder.mSecond) : holder.mSecond != null) {
            return false;
        }

        return true;
    }

    public F getFirst() {
        return mFirst;
    }

    public S getSecond() {
        return mSecond;
    }

    @Override
    public int hashCode() {
        int result = mFirst != null ? mFirst.hashCode() : 0;
        // For example, component hashes 2 and 5 give 31*2+5 = 67, while (null, null) gives 0.
        result = 31 * result + (mSecond != null ? mSecond.hashCode() : 0);
        return result;
    }

    public void setFirst(F first) {
        mFirst = first;
    }

    public void setSecond(S second) {
        mSecond = second;
    }
}
