package io.mpos.provider.listener;

/**
 * Marker interface for a listener object.
 */
public interface MposListener {
}
