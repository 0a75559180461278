/*
 * Requests PAN, expiry date and CVV from the Miura terminal as one secure operation and reports
 * the outcome to an AskForCardDataListener. start builds a SecureDataOperation and adds it to the
 * accessory's chain. That operation's callbacks reset this component's state before they forward
 * success, failure or abort. abort acts only once per run: with an operation running it queues an
 * AbortChainHandler, and otherwise it ends the task itself, after restoring the idle screen if
 * asked to.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.interaction.AskForCardDataListener;
import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.accessories.components.interaction.parameters.AskForCardDataParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.prompts.CardDisplayLine;
import io.mpos.accessories.miura.chain.AbortChainHandler;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.chain.SecureDataOperation;
import io.mpos.accessories.miura.listeners.CardDataListener;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.apdu.CardField;
import io.mpos.accessories.miura.messages.apdu.CardFieldRequest;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

public final class AskForCardDataComponent implements InteractionTask {
    final MiuraPaymentAccessory accessory;
    final AskForCardDataListener listener;
    private final AskForCardDataParameters parameters;

    private boolean started;
    private boolean aborting;
    /**
     * Non-null only between start and the operation's final callback; abort uses it to decide
     * whether the terminal has an operation to cancel.
     */
    private SecureDataOperation cardDataHandler;

    public AskForCardDataComponent(MiuraPaymentAccessory accessory, AskForCardDataParameters parameters, AskForCardDataListener listener) {
        this.accessory = accessory;
        this.parameters = parameters;
        this.listener = listener;
    }

    /**
     * State is cleared before the listener is called, so a listener that starts again at once sees
     * the component idle.
     */
    final void failWith(MposError error) {
        reset();
        listener.failure(error);
    }

    final void reset() {
        started = false;
        aborting = false;
        cardDataHandler = null;
    }

    @Override
    public final void start() {
        started = true;
        // Each CardFieldRequest names a field and the display line codes it uses; PAN spans two
        // lines, and the trailing flag is true only for CVV.
        cardDataHandler = new SecureDataOperation(accessory, new CardFieldRequest[]{
                new CardFieldRequest(CardField.PAN, new int[]{CardDisplayLine.CARD_NUMBER_FIRST_LINE.getCode(), CardDisplayLine.CARD_NUMBER_SECOND_LINE.getCode()}, false),
                new CardFieldRequest(CardField.EXPIRY_DATE_YYMM, new int[]{CardDisplayLine.EXPIRY_DATE.getCode()}, false),
                new CardFieldRequest(CardField.CVV, new int[]{CardDisplayLine.CVV.getCode()}, true)}, new CardDataListener() {
            @Override
            public final void failure(MposError error) {
                failWith(error);
            }

            @Override
            public final void success(String sredData, String ksn, String maskedPan) {
                // Packs the three strings from the terminal unchanged into the result.
                DefaultCardData cardData = new DefaultCardData(sredData, ksn, maskedPan);
                reset();
                listener.success(cardData);
            }

            @Override
            public final void aborted() {
                reset();
                listener.aborted();
            }
        });
        accessory.addAndSetupChainHandler(cardDataHandler);
    }

    @Override
    public final boolean isBusy() {
        return started;
    }

    @Override
    public final void abort() {
        if (!started) {
            return;
        }

        if (aborting) {
            return;
        }
        // Set before any asynchronous work, so a second abort during the cancellation is ignored.
        aborting = true;

        // On this path the component is not reset; it stays busy until cardDataHandler reports
        // aborted or failure. The abort handler only removes itself from the chain.
        if (cardDataHandler != null) {
            final AbortChainHandler abortHandler = new AbortChainHandler(accessory, new ChainHandlerListener() {
                @Override
                public final void onFailure(AbstractChainHandler handler, MposError error) {
                    accessory.removeChainHandler(handler);
                }

                @Override
                public final void onSuccess(AbstractChainHandler handler) {
                    accessory.removeChainHandler(handler);
                }
            });
            accessory.addAndSetupChainHandler(abortHandler);
        } else if (!parameters.isShowIdleScreen()) {
            // No operation exists and no idle screen is requested, so the task ends at once
            // through failWith without an error object.
            failWith(null);
        } else {
            // Both outcomes of the idle-screen display end the task the same way; a display error
            // is dropped.
            accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
                @Override
                public final void success(Accessory accessory) {
                    failWith(null);
                }

                @Override
                public final void failure(Accessory accessory, MposError error) {
                    failWith(null);
                }
            });
        }
    }
}
