/*
 * Callback contract with two parameterless methods, one per action of a pair.
 */
package io.mpos.callbacks;

public interface PairActionListener {
    void onFirstAction();

    void onSecondAction();
}
