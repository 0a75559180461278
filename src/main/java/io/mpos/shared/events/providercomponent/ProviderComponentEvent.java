/*
 * Common base that fixes the dispatcher's listener type to ProviderComponentListener for
 * provider-level bus events.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.ProviderComponentListener;

public abstract class ProviderComponentEvent extends ListenerDispatcher<ProviderComponentListener> {
}
