/*
 * Base class whose subclasses carry out one action, in dispatch, on a listener of type T.
 */
package io.mpos.internal.dispatch;

import io.mpos.provider.listener.MposListener;

public abstract class ListenerDispatcher<T extends MposListener> {
    public abstract void dispatch(T listener);
}
