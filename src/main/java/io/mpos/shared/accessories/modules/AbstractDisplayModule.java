package io.mpos.shared.accessories.modules;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Module responsible for writing notification to the accessory, show idle
 * segments, or other general screen updates or resets, not including PIN
 * entries.
 */
public abstract class AbstractDisplayModule extends AbstractModule {

    /**
     * Package-private and zero until a subclass calls setLineWidth, so zero means the width was
     * never set.
     */
    int mLineWidth;

	/**
	 * Display modules are tied to one accessory through the AbstractModule constructor.
	 */
	public AbstractDisplayModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * Cancels scheduled idle screen timeout.
	 */
	public abstract void cancelDisplayIdleScreenAfterTimeout();
    
    /**
     * Continue with an action, supplying additional information according to
     * the specific action type. This applies only to actions that might need to
     * prompt the cardholder for input, and have it displayed on the merchant
     * accessory.
     * 
     * @param action
     *            action of the transaction that information is supplied for.
     * @param response
     *            object containing additional information according to the
     *            specific action name.
     */
    public void continueWithAction(TransactionAction action, TransactionActionResponse response){
    	// default implementation should do nothing.
    }

	/**
	 * Displays the idle screen on the accessory.
	 * 
	 * @param listener
	 *            Listener to notify when the screen has been printed.
	 */
	public abstract void displayIdleScreen(DisplayIdleScreenListener listener);

	/**
	 * Display the idle screen of the specific module after timing out. This has
	 * been scheduled by one of the other operation, which may be cancelled by
	 * calling the cancel method.
	 */
	public abstract void displayIdleScreenAfterTimeout();
	
	/**
	 * Updates the PIN amount on the accessory.
	 * 
	 * @param pinInfo
	 *            information to display related to the PIN.
	 * @param informationStrings
	 *            custom information strings to display.
	 * @param listener
	 *            Listener to notify when the screen has updated, or when the
	 *            module has encountered a problem processing the request.
	 */
	public abstract void displayPinUpdate(PinInformation pinInfo, String informationStrings[],
			DisplayPinUpdateListener listener);

	/**
	 * Show arbitrary text on the accessory. Be aware that different accessories
	 * have different screen sizes. If large amount of strings is used, then
	 * every device type may react differently depending on the supplied
	 * information and the accessory.
	 * 
	 * @param text
	 *            Text to display.
	 * @param listener
	 *            Listener to notify when the screen has updated, or when the
	 *            module has encountered a problem processing the request.
	 */
	public abstract void displayText(String[] text, final GenericOperationSuccessFailureListener<Accessory, String[]> listener);

    /**
     * Protected so that only subclasses, which know the hardware screen, set the width.
     */
    protected void setLineWidth(int lineWidth) {
        mLineWidth = lineWidth;
    }

    /**
     * Returns 0 when no subclass has set a width, so callers must not divide by this value or use
     * it as a length unchecked.
     */
    public int getLineWidth(){
        return mLineWidth;
    }
}
