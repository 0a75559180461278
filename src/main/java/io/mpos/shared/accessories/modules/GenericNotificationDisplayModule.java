package io.mpos.shared.accessories.modules;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/**
 * A display module that should be able to compile with most general accessories
 * that use no specialized display interface functions. The display updates are
 * passed up to the application via the event transaction listener model
 * instead.
 * 
 */
public class GenericNotificationDisplayModule extends AbstractDisplayModule {
	// the method to provide information about certain accessory states usually
	// is via listener events, but these may not be supplied if this module is
	// created as a standalone display module for the payment engine
	boolean mNotifyListener = false;

	/**
	 * mNotifyListener defaults to false, so with this constructor displayIdleScreen never calls
	 * its listener.
	 */
	public GenericNotificationDisplayModule(PaymentAccessory accessory) {
		super(accessory);
	}

	public GenericNotificationDisplayModule(PaymentAccessory accessory,
			boolean notifyListener) {
		this(accessory);
		// Set after the delegating constructor, so it overrides the default of false.
		mNotifyListener = notifyListener;
	}

	@Override
	public void cancelDisplayIdleScreenAfterTimeout() {
		// do nothing
	}
	
	@Override
	public void displayIdleScreen(final DisplayIdleScreenListener listener) {
		// Only the idle screen reports back; the pin update and text methods never call their
		// listeners, so callers must not wait on them.
		if (mNotifyListener && listener != null) {
			listener.success(mAccessory);
		}
	}

	@Override
	public void displayIdleScreenAfterTimeout() {
		// do nothing
	}

	@Override
	public void displayPinUpdate(PinInformation pinInformation,
			String[] informationStrings, final DisplayPinUpdateListener listener) {
		// do nothing
	}

	@Override
	public void displayText(String[] text, final GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
		// do nothing
	}
}
