package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Receives the result of an interaction that returns no value, e.g. showing a text.
 */
public interface GenericInteractionComponentListener {

    /**
     * Unlike the input listeners, this one has no aborted callback.
     */
    void success();

    void failure(MposError error);
}
