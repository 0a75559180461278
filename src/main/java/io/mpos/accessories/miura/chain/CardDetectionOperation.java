/*
 * Detects a presented card and reports its type, or a user cancel, to a CardReadListener. start
 * sends a card status request. The answers arrive later as unsolicited card status and key press
 * messages, the two classes named by getHandledClasses, and handleResponse receives them. Each
 * card status message is checked against the interfaces enabled at construction, so a card on a
 * disabled interface produces no callback. Key presses let the user cancel with escape or, when
 * opt-out is allowed, opt out with enter.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.CardReadListener;
import io.mpos.accessories.miura.messages.apdu.CardStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.ActiveInterface;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CancelReason;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CardType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.MagstripeInformation;

import java.util.EnumSet;

/**
 * Expects to receive a {@link MiuraUnsolicitedCardStatusChanged} once the card was inserted.
 * Startcommand: {@link CardStatusCommand}
 * Expected response: {@link MiuraUnsolicitedCardStatusChanged}
 */
public final class CardDetectionOperation extends AbstractChainHandler {

    private final CardReadListener cardReadListener;
    /**
     * When false, an enter key press is ignored instead of being reported as an opt-out.
     */
    private boolean optOutAllowed;
    /**
     * Set of ActiveInterface values queried with contains; it must be non-null by the time a card
     * status message arrives, and a card on an interface missing from it is ignored.
     */
    private EnumSet activeInterfaces;


    public CardDetectionOperation(MiuraPaymentAccessory paymentAccessory, CardReadListener cardReadListener, EnumSet activeInterfaces, boolean optOutAllowed) {
        super(paymentAccessory, null);
        this.cardReadListener = cardReadListener;
        this.activeInterfaces = activeInterfaces;
        this.optOutAllowed = optOutAllowed;
    }

    @Override
    public final void onError(DefaultMposError defaultMposError) {
        if (cardReadListener != null) {
            cardReadListener.onFailure(this, defaultMposError);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[] {
                MiuraUnsolicitedCardStatusChanged.class,
                MiuraUnsolicitedKeyPressed.class

        };
    }

    @Override
    public final void start() {
        // Only sends the request; detection results arrive afterwards as unsolicited messages, so
        // start returns before any card is seen.
        io.mpos.accessories.miura.messages.FramedCommand frames = new CardStatusCommand((byte) 29).toFrames();
        accessory.sendData(frames.serialize());
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        // The failure check returns, so a failed status message is not parsed and reports no
        // card after the error.
        if (m instanceof MiuraUnsolicitedCardStatusChanged) {
            if (!isSuccess(m)) {
                m.serialize();
                failWithAccessoryError();
                return;
            }

            MiuraUnsolicitedCardStatusChanged response = (MiuraUnsolicitedCardStatusChanged) m;

            CardType cardType = CardType.UNKNOWN;
            // Checks run chip first: chip inserted with contactless detected is EMV, chip alone is
            // ICC, and magstripe is considered only without a chip. So a status with chip and
            // magstripe both set and ICC disabled returns with no callback, even when MAGSTRIPE is
            // enabled.
            if (response.getIccInserted() && response.getNfcDetected()) {
                if (!activeInterfaces.contains(ActiveInterface.ICC)) {
                    return;
                }

                cardType = CardType.EMV;
            }
            else if (response.getIccInserted() && !response.getNfcDetected()) {
                if (!activeInterfaces.contains(ActiveInterface.ICC)) {
                    return;
                }

                cardType = CardType.ICC;
            }
            else if (response.getMagstripeDetected()) {
                if (!activeInterfaces.contains(ActiveInterface.MAGSTRIPE)) {
                    return;
                }

                cardType = CardType.MAGSTRIPE;
            }
            else {
                // Neither a chip nor a magstripe, for example a status reporting removal, gives no
                // callback.
                return;
            }


            // Track and encryption data are filled only for magstripe; EMV and ICC results reach
            // the listener with null magstripe information.
            MagstripeInformation magstripeInformation = null;
            if  (cardType == CardType.MAGSTRIPE) {
                // The PAN seeds the object and the card data becomes the raw track 2, alongside
                // the separately reported unencrypted tracks and SRED data with its KSN.
                magstripeInformation = new MagstripeInformation(response.getPan());
                magstripeInformation.setRawTrack2(response.getCardData());

                magstripeInformation.setUnencryptedTrack1(response.getTrack1Data());
                magstripeInformation.setUnencryptedTrack2(response.getTrack2Data());
                magstripeInformation.setUnencryptedTrack3(response.getTrack3Data());

                magstripeInformation.setSredData(response.getSredData());
                magstripeInformation.setSredKSN(response.getSredKsn());
                magstripeInformation.toString();
            }

            // With a null listener the detected card is dropped without any report.
            if (this.cardReadListener != null) {
                cardReadListener.onSuccess(this, cardType, magstripeInformation);
            }

        }
        else if (m instanceof MiuraUnsolicitedKeyPressed) {
            // As with card status, a failed key message does not reach the key code
            // checks.
            if (!isSuccess(m)) {
                m.serialize();
                failWithAccessoryError();
                return;
            }

            MiuraUnsolicitedKeyPressed keyPress = (MiuraUnsolicitedKeyPressed) m;
            // 27: escape key
            if (keyPress.getKeyCode() == 27) {
                if (cardReadListener != null) {
                    cardReadListener.onCancelled(this, CancelReason.USER_CANCELED);
                }
            }
            // 13: enter key
            else if (keyPress.getKeyCode() == 13) {
                // With opt-out disallowed, enter produces no callback; key codes other than 13 and
                // 27 are ignored as well.
                if (!optOutAllowed) {
                    return;
                }

                if (cardReadListener != null) {
                    cardReadListener.onCancelled(this, CancelReason.USER_OPTED_OUT);
                }
            }
        }
    }

    @Override
    public final void abort() {
        // do nothing
    }

}
