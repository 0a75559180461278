package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;

/**
 * Result of submitting the stored metrics; the error is null on success.
 */
public interface SubmitMetricsBatchListener {

    /**
     * A non-null error means the submission failed. There is no separate success callback.
     */
    void onSubmitMetricsBatchCompleted(MposError mposError);
}
