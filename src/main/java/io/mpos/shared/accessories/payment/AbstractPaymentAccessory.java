/*
 * Base for payment accessories that holds the module objects, the feature and requirement sets,
 * the state and the idle-screen text that subclasses fill in, and hands them out through the
 * getters the PaymentAccessory interface needs. Display calls are forwarded to mDisplayModule with
 * the caller's listener wrapped, so mDisplayModule must be set before displayIdleScreen,
 * displayText or setIdleScreenText with null text runs. State changes that others must hear about
 * go through propagateAccessoryState, which stores the state and then posts an event on the shared
 * bus. Subclasses decide whether firmware, software or configuration updates are needed and how
 * modules are reset.
 */
package io.mpos.shared.accessories.payment;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionKeyInjectionStrategy;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryStateChangedBusEvent;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractPaymentAccessory extends AbstractAccessory implements PaymentAccessory {

    /**
     * Starts as a set holding only NONE; the getters return these same set objects, so whatever a
     * subclass adds to them is what callers see.
     */
    public EnumSet<PaymentAccessoryFeatures> mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.NONE);
    /**
     * amountConfirmationRequired is the only reader here; with the default {NONE} it answers
     * false.
     */
    public EnumSet<PaymentAccessoryRequirement> mPaymentAccessoryRequirements = EnumSet.of(PaymentAccessoryRequirement.NONE);

    protected DefaultAccessoryUpdateRequirement mUpdateRequirement;

    /**
     * Stays NOT_SUPPORTED until a subclass assigns another strategy.
     */
    protected EncryptionKeyInjectionStrategy mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.NOT_SUPPORTED;

    protected WhitelistAccessory mWhitelistAccessory;

    public AbstractDisplayModule mDisplayModule;
    public AbstractSecurityModule mSecurityModule;
    public AbstractStatusModule mStatusModule;
	public AbstractSystemModule mSystemModule;

	protected AbstractLogModule mLogModule;
	
	protected AbstractInteractionModule mInteractionModule;
	
	protected AbstractCardProcessingModule mCardProcessingModule;

    /**
     * Starts UNKNOWN; setAccessoryState changes it quietly, propagateAccessoryState also announces
     * it on the bus.
     */
    protected AccessoryState mState = AccessoryState.UNKNOWN;

    protected Set<ConfigurationItem> mCurrentConfiguration;

    public EncryptionDetails mEncryptionDetails = new EncryptionDetails();

    /**
     * Public and written from outside; isCardPresent returns it unchanged.
     */
    public boolean mCardPresent = false;

    /**
     * Written only by setIdleScreenText and stays null until that is called.
     */
    protected String[] mIdleScreenText;

    protected boolean mTypeProvidedByAccessory = false;

    /**
     * Only stored by showIdleScreenTimerAfterCardRemoval; nothing in this class reads it, it is
     * protected for subclasses.
     */
    protected boolean mShowIdleScreenTimerAfterCardRemoval;

    private WorkflowInteraction mWorkflowInteraction;

    /**
     * The communication module goes to the superclass; getAccessoryParameters later reads it back
     * as mCommunicationModule.
     */
    protected AbstractPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);
    }

    /**
     * True only when a subclass has added AMOUNT_CONFIRMATION to the requirements set.
     */
    public boolean amountConfirmationRequired() {
        return getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AMOUNT_CONFIRMATION);
    }

    public abstract boolean configurationUpdateRequired(WhitelistAccessory whitelistAccessory);
	
	/**
	 * Adapts the module's two-argument callbacks to the caller's listener and drops the accessory
	 * argument, so the caller learns only success or the MposError.
	 */
	@Override
	public void displayIdleScreen(final PaymentAccessoryDisplayActionListener listener) {
		mDisplayModule.displayIdleScreen(new DisplayIdleScreenListener() {
			@Override
			public void failure(Accessory accessory, MposError error) {
				listener.failure(error);
			}

			@Override
			public void success(Accessory accessory) {
				listener.success();
			}
		});
	}
	
	/**
	 * The wrapper forwards both callbacks unchanged, accessory and text included.
	 */
	@Override
    public void displayText(final GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] text) {
    	mDisplayModule.displayText(text, new GenericOperationSuccessFailureListener<Accessory, String[]>() {

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                listener.onOperationFailure(accessory, error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, String[] success) {
                listener.onOperationSuccess(accessory, success);
            }

        });
    }

    public abstract boolean firmwareUpdateRequired(WhitelistAccessory whitelistAccessory);

    @Override
    public AccessoryParameters getAccessoryParameters() {
        return mCommunicationModule.getAccessoryParameters();
    }

    @Override
    public AbstractCardProcessingModule getCardProcessingModule() {
    	return mCardProcessingModule;
    }
    
    /**
     * Builds a new set with all three components on each call, whatever the accessory.
     */
    public EnumSet<AccessoryUpdateRequirementComponent> getComponentsToUpdate() {
        return EnumSet.of(AccessoryUpdateRequirementComponent.FIRMWARE, AccessoryUpdateRequirementComponent.SOFTWARE, AccessoryUpdateRequirementComponent.CONFIGURATION);
    }

    @Override
    public AbstractDisplayModule getDisplayModule() {
        return mDisplayModule;
    }

    public EncryptionDetails getEncryptionDetails() {
        return mEncryptionDetails;
    }

    public EncryptionKeyInjectionStrategy getEncryptionKeyInjectionStrategy() {
        return mEncryptionKeyInjectionStrategy;
    }

    @Override
    public String[] getIdleScreenText() {
        return mIdleScreenText;
    }

    @Override
	public AbstractInteractionModule getInteractionModule() {
		return mInteractionModule;
	}

    @Override
	public AbstractLogModule getLogModule() {
		return mLogModule;
	}

    @Override
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
        return mPaymentAccessoryFeatures;
    }

    public EnumSet<PaymentAccessoryRequirement> getPaymentAccessoryRequirements() {
        return mPaymentAccessoryRequirements;
    }

	@Override
    public AbstractSecurityModule getSecurityModule() {
        return mSecurityModule;
    }

    @Override
    public AccessoryState getState() {
        return mState;
    }

    @Override
    public AbstractStatusModule getStatusModule() {
        return mStatusModule;
    }

    @Override
	public AbstractSystemModule getSystemModule() {
    	return mSystemModule;
    }

    public DefaultAccessoryUpdateRequirement getUpdateRequirement() {
        return mUpdateRequirement;
    }

    @Override
    public WhitelistAccessory getWhitelistAccessory() {
        return mWhitelistAccessory;
    }

    @Override
    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    @Override
    public boolean isCardPresent() {
        return mCardPresent;
    }

    @Override
    public boolean isTypeProvidedByAccessory() {
        return mTypeProvidedByAccessory;
    }

    /**
     * mState is set before the event is posted, so by the time the event is out getState() already
     * returns the new value.
     */
    public void propagateAccessoryState(AccessoryState accessoryState) {
        setAccessoryState(accessoryState);

        BusProvider.getInstance().post(new AccessoryStateChangedBusEvent(this, accessoryState));
    }

    /**
     * Empty by default; subclasses that keep per-transaction state override it.
     */
    public void resetGlobalStateBeforeTransaction() {
        // nothing to be done by default.
    }

    /**
     * Drops whatever the modules are still processing, e.g. before a workflow starts over.
     */
    public abstract void resetModules();

    /**
     * Only stores the state; unlike propagateAccessoryState, nothing is posted on the bus.
     */
    public void setAccessoryState(AccessoryState accessoryState) {
        mState = accessoryState;
    }

    public void setCurrentConfiguration(Set<ConfigurationItem> currentConfiguration) {
        mCurrentConfiguration = currentConfiguration;
    }
	
	/**
	 * Same as passing false, so null text picks the IDLE prompt.
	 */
	@Override
	public void setIdleScreenText(String[] idleScreenText) {
		setIdleScreenText(idleScreenText, false);
	}

    /**
     * Non-null text is stored as given. For null, a localized default is built: IDLE_KEEP_ALIVE
     * when hasShownIdleLoadingScreen is true, IDLE otherwise, centered for the accessory's locale
     * and the display module's line width; for example setIdleScreenText(null, true) stores the
     * centered IDLE_KEEP_ALIVE lines.
     */
    public void setIdleScreenText(String[] idleScreenText, boolean hasShownIdleLoadingScreen) {
        LocalizationPrompt prompt;

        if (idleScreenText == null) {
            if (hasShownIdleLoadingScreen) {
                prompt = LocalizationPrompt.IDLE_KEEP_ALIVE;
            } else {
                prompt = LocalizationPrompt.IDLE;
            }
            // Needs mDisplayModule set, since the line width comes from getDisplayModule().
            LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(prompt).locale(this.getLocale()).lineWidth(getDisplayModule().getLineWidth()).build();
            idleScreenText = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);
        }

        mIdleScreenText = idleScreenText;
    }

    @Override
    public void setType(AccessoryType accessoryType) {
        // Overwrites the type field kept by the superclass.
        mAccessoryType = accessoryType;
    }

    public void setUpdateRequirement(DefaultAccessoryUpdateRequirement updateRequirement) {
        mUpdateRequirement = updateRequirement;
    }

    @Override
    public void setWhitelistAccessory(WhitelistAccessory whitelistAccessory) {
        mWhitelistAccessory = whitelistAccessory;
    }

    @Override
    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        mWorkflowInteraction = workflowInteraction;
    }

    @Override
    public void showIdleScreenTimerAfterCardRemoval(boolean value) {
        mShowIdleScreenTimerAfterCardRemoval = value;
    }

    public abstract boolean softwareUpdateRequired(WhitelistAccessory whitelistAccessory);

}
