/*
 * Simulates a payment terminal whose answers come from the mock configuration singleton. The
 * constructor wires in the mock modules and fixed details: battery state, serial, a base feature
 * set, ready encryption and card presence. Component lookup, encryption state, the NFC feature and
 * the update checks are instead read from configuration on every call. connect and disconnect go
 * straight to the communication module, with this accessory as the delegate, which only logs state
 * changes and incoming bytes. A configuration flag can make the display calls hang. Otherwise they
 * run the superclass behaviour and then notify an optional test listener.
 */
package io.mpos.shared.mock;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.MockBarcodeScannerComponent;
import io.mpos.mock.accessories.MockCardComponent;
import io.mpos.mock.accessories.MockInteractionComponent;
import io.mpos.mock.accessories.MockPrinterComponent;
import io.mpos.mock.accessories.MockTippingComponent;
import io.mpos.mock.cardprocessing.MockCardProcessingModule;
import io.mpos.mock.cardprocessing.MockDisplayModule;
import io.mpos.mock.cardprocessing.MockInteractionModule;
import io.mpos.mock.cardprocessing.MockLogModule;
import io.mpos.mock.cardprocessing.MockSecurityModule;
import io.mpos.mock.cardprocessing.MockStatusModule;
import io.mpos.mock.cardprocessing.MockSystemModule;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.EncryptionKeyInjectionStrategy;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.specs.helper.ByteHelper;

import java.util.EnumSet;

public class MockPaymentAccessory extends AbstractPaymentAccessory implements CommunicationDelegate {

    private static final String TAG = "MockPaymentAccessory";
    
	/**
	 * Each component is created once per accessory, so repeated lookups of the same type return
	 * the same instance.
	 */
	private final MockPrinterComponent mockPrinterAccessoryComponent = new MockPrinterComponent();
	private final MockTippingComponent mockTippingAccessoryComponent = new MockTippingComponent();
	private final MockInteractionComponent mockInteractionComponent = new MockInteractionComponent();
	private final MockCardComponent mockCardComponent = new MockCardComponent();
	private final MockBarcodeScannerComponent barcodeAccessoryComponent;

    private MockPaymentAccessoryListener mockPaymentAccessoryListener;
    private MockConfiguration mMockConfiguration;

    public MockPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);

        // The battery is fixed at charging, 75, for the accessory's lifetime.
        mAccessoryBatteryState = AccessoryBatteryState.CHARGING;
        mBatteryLevel = 75;

        // Each mock module receives this accessory as its owner.
        mCardProcessingModule = new MockCardProcessingModule(this);
        mDisplayModule = new MockDisplayModule(this);
        mInteractionModule = new MockInteractionModule(this);
        mLogModule = new MockLogModule(this);
        mSecurityModule = new MockSecurityModule(this);
        mStatusModule = new MockStatusModule(this);
        mSystemModule = new MockSystemModule(this);

        mAccessoryType = AccessoryType.MOCK;
        mAccessoryFamily = AccessoryFamily.MOCK;
        barcodeAccessoryComponent = new MockBarcodeScannerComponent();
        // The fourth argument is the MIURA_SHUTTLE name, but the next line overrides the type to
        // MOCK. The cast there holds because mAccessoryDetails was just assigned a
        // DefaultAccessoryDetails.
        mAccessoryDetails = new DefaultAccessoryDetails("999999999", "mock-os","mock-sw", AccessoryType.MIURA_SHUTTLE.name());
        ((DefaultAccessoryDetails) mAccessoryDetails).setAccessoryType(AccessoryType.MOCK);
        // This is the base feature set. getPaymentAccessoryFeatures may add NFC on top of what the
        // superclass returns.
        mPaymentAccessoryFeatures = EnumSet.of(
                PaymentAccessoryFeatures.MAGNETIC_STRIPE,
                PaymentAccessoryFeatures.ICC,
                PaymentAccessoryFeatures.EMV_KERNEL,
                PaymentAccessoryFeatures.SRED_ENCRYPTION,
                PaymentAccessoryFeatures.PIN_ENCRYPTION,
                PaymentAccessoryFeatures.KEYPAD,
                PaymentAccessoryFeatures.DISPLAY,
                PaymentAccessoryFeatures.ONLINE_TRANSACTIONS,
                PaymentAccessoryFeatures.OFFLINE_PIN,
                PaymentAccessoryFeatures.REFUND);
        mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.KEY_GENERATION;

        // The card counts as absent only for the MAGSTRIPE source. Every other source starts with
        // a card present.
        if (MockConfigurationProvider.getInstance().getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
            mCardPresent = false;
        } else {
            mCardPresent = true;
        }
        // This sets the initial ready state. getEncryptionDetails is overridden to compute its
        // answer from configuration instead.
        mEncryptionDetails = new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY, EncryptionDetailsState.READY);

        // The configuration is cached here, and the display methods cast it back to
        // MockConfigurationProvider. getEncryptionDetails re-reads the singleton instead.
        mMockConfiguration = MockConfigurationProvider.getInstance();
    }

    @Override
    public void connect(SuccessFailureListener listener) {
		// This accessory is passed as the CommunicationDelegate. The listener receives the
		// module's success or failure, possibly on a background thread.
		mCommunicationModule.connect(this, listener);
	}

    @Override
    public void connectionStateChanged(AccessoryConnectionState connectionState) {
        Log.t(TAG, "Connection state changed: " + connectionState);
    }

	@Override
	public void disconnect(SuccessFailureListener listener) {
		mCommunicationModule.disconnect(listener);
	}

    @Override
    public void displayIdleScreen(PaymentAccessoryDisplayActionListener listener) {
        // When the stuck flag is set, the method returns before the superclass or any listener
        // runs. The caller's listener is never called, which simulates a display that hangs.
        if (((MockConfigurationProvider)mMockConfiguration).isAccessoryGetsStuckDuringDisplay()) {
            return;
        }
        super.displayIdleScreen(listener);
        // The test listener is notified only after the superclass call returns, and only if one is
        // set.
        if (mockPaymentAccessoryListener != null){
            mockPaymentAccessoryListener.onIdleDisplayed();
        }
    }

    @Override
    public void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> operationSuccessFailureListener, String[] text) {
        // Same stuck-display behaviour as displayIdleScreen: neither the operation listener nor
        // the test listener is called.
        if (((MockConfigurationProvider)mMockConfiguration).isAccessoryGetsStuckDuringDisplay()) {
            return;
        }
        super.displayText(operationSuccessFailureListener, text);
        if (mockPaymentAccessoryListener != null){
            mockPaymentAccessoryListener.onTextDisplayed(text);
        }
    }

	@Override
	public AccessoryComponent getAccessoryComponent(AccessoryComponentType accessoryComponent) {
        // A type missing from the configured supported set returns null even if a mock exists. For
        // example, if the set lacks PRINTER, PRINTER lookups return null.
        if (!mMockConfiguration.getSupportedAccessoryComponentTypes().contains(accessoryComponent)) {
            return null;
        }

		switch(accessoryComponent) {
            case PRINTER:
                return mockPrinterAccessoryComponent;
            case TIPPING:
                return mockTippingAccessoryComponent;
            case INTERACTION:
                return mockInteractionComponent;
            case CARD:
                return mockCardComponent;
            case BARCODE_SCANNER:
                return barcodeAccessoryComponent;
            default:
                return null;
		}
	}

    @Override
    public EncryptionDetails getEncryptionDetails() {
        MockConfiguration configuration = MockConfigurationProvider.getInstance();
        // NOT_INITIALIZED is returned only when an update is available and required and SECURITY
        // is among the required components. Otherwise the result is READY. A new object is built
        // on each call.
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED && configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SECURITY)) {
            return new EncryptionDetails(EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED);
        }
        return new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY, EncryptionDetailsState.READY);
    }

    public MockPaymentAccessoryListener getMockPaymentAccessoryListener() {
        return mockPaymentAccessoryListener;
    }

    @Override
    protected void handleQueuedData() {

    }

    @Override
	public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
		// The result starts empty, gains NFC if that extra feature is configured, then takes in
		// the superclass features. EnumSet drops duplicates, so NFC appears at most once.
		EnumSet<PaymentAccessoryFeatures> paymentAccessoryFeatures = EnumSet.noneOf(PaymentAccessoryFeatures.class);
		if (mMockConfiguration.getPaymentAccessoryExtraFeatures().contains(MockConfiguration.PaymentAccessoryExtraFeature.NFC)) {
			paymentAccessoryFeatures.add(PaymentAccessoryFeatures.NFC);
		}
		paymentAccessoryFeatures.addAll(super.getPaymentAccessoryFeatures());
		return paymentAccessoryFeatures;
	}

    @Override
    public void onIncomingData(byte[] incomingData) {
        // Incoming bytes are only logged as hex and are never dispatched to any module.
        Log.t(TAG, "Got incoming data: " + ByteHelper.toHexString(incomingData));
    }

    @Override
    public void resetModules() {
    }

    /**
     * Passing null removes the listener, and the display methods then skip the notification.
     */
    public void setMockPaymentAccessoryListener(MockPaymentAccessoryListener mockPaymentAccessoryListener) {
        this.mockPaymentAccessoryListener = mockPaymentAccessoryListener;
    }

    @Override
    public boolean configurationUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // All three update checks return true only when the behavior is
        // UPDATE_AVAILABLE_AND_REQUIRED and the matching component is listed. The
        // whitelistAccessory argument is not consulted. For example, a list containing only
        // FIRMWARE makes only firmwareUpdateRequired true.
        if (mMockConfiguration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return mMockConfiguration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.CONFIGURATION);
        }
        return false;
    }

    @Override
    public boolean firmwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Same rule as configurationUpdateRequired, checking FIRMWARE.
        if (mMockConfiguration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return mMockConfiguration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.FIRMWARE);
        }
        return false;
    }

    @Override
    public boolean softwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Same rule, checking SOFTWARE.
        if (mMockConfiguration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return mMockConfiguration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SOFTWARE);
        }
        return false;
    }

    /**
     * Test hook called after a display operation has run on this accessory. It is not called while
     * the display is configured to hang.
     */
    public interface MockPaymentAccessoryListener {
        public void onIdleDisplayed();

        public void onTextDisplayed(String[] text);
    }
}
