/*
 * Simulates a card reader that waits the long configured delay on a background Bolts task, then
 * reports the outcome chosen by the mock configuration: a busy or general accessory error, an
 * abort, or a fixed set of card details. The listener of the latest readCard call is held in a
 * field and shared with abort, which notifies it only while a read is marked as in progress.
 */
package io.mpos.mock.accessories;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.transactions.CardDetails;

import java.util.concurrent.Callable;

public class MockCardComponent implements CardComponent {

    private ReadCardListener readCardListener;
    private MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();

    /**
     * Set when readCard starts and cleared either by abort or when the background task finishes,
     * whatever its outcome.
     */
    private boolean reading;

    @Override
    public void abort() {
        // Both conditions are needed: without the reading check, an abort outside a read would
        // still call aborted on the previous listener.
        if (reading && readCardListener != null) {
            readCardListener.aborted();
            reading = false;
        }
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.CARD;
    }

    @Override
    public boolean isBusy() {
        // Always reports not busy, even while reading is true, so callers are never blocked by
        // this mock.
        return false;
    }

    @Override
    public void readCard(ReadCardParameters readCardParameters, ReadCardListener listener) {
        readCardListener = listener;
        reading = true;

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayLong());
                // Read after the sleep, so if readCard was called again meanwhile, the result goes
                // to the newer listener.
                ReadCardListener readCardListener = MockCardComponent.this.readCardListener;
                MockConfiguration.ReadCardBehavior behaviour = mockConfiguration.getReadCardBehaviour();
                switch (behaviour) {
                    case IS_BUSY: {
                        MposError error = new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock ReadCardBehaviour.BUSY");
                        readCardListener.failure(error);
                        break;
                    }
                    case FAILED: {
                        MposError error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mock ReadCardBehaviour.FAILED");
                        readCardListener.failure(error);
                        break;
                    }
                    case ABORTED: {
                        readCardListener.aborted();
                        break;
                    }
                    case CARD_SWIPED: {
                        CardDetails cardDetails = MockCardComponent.this.createCardDetails();
                        readCardListener.success(cardDetails);
                        break;
                    }
                }
                reading = false;
                return null;
            }
        });
    }

    /**
     * Builds a fresh DefaultCardDetails on every call, with fixed card number, track data, masked
     * number and expiry.
     */
    private CardDetails createCardDetails() {
        DefaultCardDetails cardDetails = new DefaultCardDetails();
        cardDetails.setCardNumber("9752211275197253");
        cardDetails.setTrack2(";9752211275197253=22095210200000511000?1");
        cardDetails.setTrack3(";9001=1752000425432802=151091683=97522112=02=000000=955=220930=120904=0752=00?7");
        cardDetails.setMaskedCardNumber("975221XXXXXX7253");
        cardDetails.setExpiryYear(22);
        cardDetails.setExpiryMonth(9);
        return cardDetails;
    }
}
