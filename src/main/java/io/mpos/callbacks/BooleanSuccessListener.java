/*
 * Callback contract reporting a finished operation with one boolean result.
 */
package io.mpos.callbacks;

public interface BooleanSuccessListener {
    void success(boolean value);
}
