package io.mpos.shared.util;

import io.mpos.shared.helper.TwoValueHolder;

/**
 * A pair of values, e.g. a result and the error that stands in for it.
 */
public class Pair<F, S> extends TwoValueHolder<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
