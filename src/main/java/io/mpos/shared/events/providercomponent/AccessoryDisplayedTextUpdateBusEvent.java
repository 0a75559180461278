package io.mpos.shared.events.providercomponent;

import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.provider.AbstractProvider;

/**
 * Display text may be null for PIN updates. In that case the text is built lazily at dispatch
 * time.
 */
public final class AccessoryDisplayedTextUpdateBusEvent extends ProviderComponentEvent {
    String[] mDisplayedText;
    DisplayUpdateType mDisplayUpdateType;
    DisplayUpdateSupport mDisplayUpdateSupport;
    public AccessoryDisplayedTextUpdateBusEvent(final String[] displayedText, final DisplayUpdateType displayUpdateType,
                                                final DisplayUpdateSupport displayUpdateSupport) {
        mDisplayedText = displayedText;
        mDisplayUpdateType = displayUpdateType;
        mDisplayUpdateSupport = displayUpdateSupport;
    }

    @Override
    public void dispatch(ProviderComponentListener listener) {
        if (listener != null) {
            // If no text has been set and this is a pin update, build the pin entry text
            if (mDisplayUpdateType == DisplayUpdateType.PIN && mDisplayedText == null) {
                // The support object must be a PINDisplayUpdateSupport when the type is PIN, or
                // the cast throws. The built text is stored, so later dispatches and
                // getDisplayedText reuse it. The default display width is passed to constructPINEntryText with
                // the provider's static locale.
                mDisplayedText = DefaultPinInformation.constructPINEntryText(((PINDisplayUpdateSupport)mDisplayUpdateSupport).getPinInformation(), LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, AbstractProvider.sLocale);
            }
            listener.onDisplayUpdate(mDisplayedText, mDisplayUpdateType, mDisplayUpdateSupport);
        }
    }

    public DisplayUpdateSupport getDisplayUpdateSupport() {
        return mDisplayUpdateSupport;
    }

    public DisplayUpdateType getDisplayUpdateType() {
        return mDisplayUpdateType;
    }

    /**
     * Returns null for a PIN update until the event has been dispatched to a non-null listener.
     */
    public String[] getDisplayedText() {
        return mDisplayedText;
    }
}
