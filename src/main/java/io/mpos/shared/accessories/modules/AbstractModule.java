package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;

/**
 * Root class for all accessory modules, which manage specific workflows or
 * operations with another accessory. It may hold a reference to specific
 * interfaces of the module so other actors can access relevant information
 * without instantiating a listener first.
 * 
 */
public class AbstractModule {
	/**
	 * Public and final, so subclasses and other actors can read the accessory directly, but it can
	 * never be swapped after construction.
	 */
	public final PaymentAccessory mAccessory;

	/**
	 * Constructor of module that saves a supplied accesory object to the
	 * internal variable.
	 */
	public AbstractModule(PaymentAccessory accessory) {
		// No null check is made here, so a null accessory fails only later, when a subclass
		// dereferences it.
		this.mAccessory = accessory;
	}
}
