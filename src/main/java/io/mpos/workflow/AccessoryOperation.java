package io.mpos.workflow;

import io.mpos.shared.helper.Profiler;

/**
 * Base of every operation that occupies an accessory while it runs (payment, update, state and
 * authentication workflows). The provider registers running operations per accessory, so an
 * accessory with a registered operation counts as busy.
 */
public abstract class AccessoryOperation {

    /**
     * Protected and not final, so a subclass can supply a profiler other than the shared one.
     */
    protected Profiler getProfiler() {
        return Profiler.getInstance();
    }
}
