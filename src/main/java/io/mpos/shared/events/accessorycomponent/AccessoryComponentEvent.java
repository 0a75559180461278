/*
 * Common base that fixes the dispatcher's listener type to AccessoryComponentListener for
 * accessory-level bus events.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.AccessoryComponentListener;

public abstract class AccessoryComponentEvent extends ListenerDispatcher<AccessoryComponentListener> {
}
