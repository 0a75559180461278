package io.mpos.shared.events.accessorycomponent;

import io.mpos.a.b.a;
import io.mpos.provider.listener.AccessoryComponentListener;

/**
 * Common base for events sent to AccessoryComponentListener.
 */
public abstract class AccessoryComponentEvent extends a<AccessoryComponentListener> {
}
