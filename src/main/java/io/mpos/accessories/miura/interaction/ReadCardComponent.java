/*
 * Reads a magnetic-stripe card on the Miura terminal and delivers its details to a
 * ReadCardListener. readCard rejects a call while busy and shows a centered swipe prompt. Only
 * after that display succeeds does it add a CardDetectionOperation limited to the magstripe
 * interface. Every ending goes through finishAfterIdle, which blocks further aborts and restores
 * the idle screen if asked, and then notifyResult, which calls the listener and clears all
 * per-read state. The aborting flag and a check that listener is still this read's callback make
 * late display callbacks do nothing.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.chain.CardDetectionOperation;
import io.mpos.accessories.miura.listeners.CardReadListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.transactions.CardDetails;

import java.util.EnumSet;

public final class ReadCardComponent implements CardComponent {
    MiuraPaymentAccessory accessory;
    /**
     * Exists only after the swipe prompt has been displayed; cleared by notifyResult.
     */
    CardDetectionOperation cardReadHandler;

    private ReadCardListener listener;
    /**
     * Held per read; finishAfterIdle reads isShowIdleScreen from it, so it must stay set until
     * notifyResult clears it.
     */
    private ReadCardParameters parameters;

    private boolean busy;
    private boolean aborting;

    public ReadCardComponent(MiuraPaymentAccessory accessory) {
        this.accessory = accessory;
    }

    @Override
    public final void abort() {
        if (!busy) {
            return;
        }

        if (aborting) {
            return;
        }
        aborting = true;

        // The detection operation is taken off the chain directly; no abort command is queued.
        if (cardReadHandler != null) {
            accessory.removeChainHandler(cardReadHandler);
        }
        // Reports aborted with no details and no error.
        finishAfterIdle(true, null, null);
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.CARD;
    }

    /**
     * Checks in order: error, aborted flag, then details; if none applies no callback fires, but
     * the state is still cleared so the next readCard can start.
     */
    final void notifyResult(boolean aborted, CardDetails details, MposError error) {
        if (listener != null) {
            if (error != null) {
                listener.failure(error);
            } else if (aborted) {
                listener.aborted();
            } else if (details != null) {
                listener.success(details);
            }
        }
        // State is cleared after the listener call, so a listener that calls readCard again from
        // inside its callback gets the busy error.
        busy = false;
        aborting = false;
        listener = null;
        parameters = null;
        cardReadHandler = null;
    }

    final void finishAfterIdle(final boolean aborted, final CardDetails details, final MposError error) {
        // Busy stays set until the result is delivered, so a new readCard cannot start while this
        // result is still pending; a further abort is ignored meanwhile.
        aborting = true;

        if (!parameters.isShowIdleScreen()) {
            notifyResult(aborted, details, error);
            return;
        }

        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public final void success(Accessory accessory) {
                notifyResult(aborted, details, error);
            }

            @Override
            public final void failure(Accessory accessory, MposError displayError) {
                notifyResult(aborted, details, error);
            }
        });
    }

    @Override
    public final boolean isBusy() {
        return busy;
    }

    @Override
    public final void readCard(ReadCardParameters parameters, final ReadCardListener callback) {
        if (busy) {
            // A second read while one is running fails with ACCESSORY_BUSY and leaves the running
            // read untouched.
            callback.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "A read card task is ongoing"));
            return;
        }
        busy = true;
        listener = callback;
        this.parameters = parameters;

        String[] swipePrompt = LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(LocalizationPrompt.SWIPE_CARD_WITHOUT_AMOUNT)
                .initFromPaymentAccessory(accessory).build());
        accessory.getDisplayModule().displayText(swipePrompt, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationSuccess(Object input, Object outputs) {
                // Once this read has finished, listener is null or belongs to a newer read, so a
                // late display result for this read is dropped.
                if (aborting || listener != callback) {
                    return;
                }
                cardReadHandler = new CardDetectionOperation(accessory, new CardReadListener() {
                    @Override
                    public final void onFailure(AbstractChainHandler handler, MposError error) {
                        accessory.removeChainHandler(handler);
                        "error :".concat(String.valueOf(error));
                        finishAfterIdle(false, null, error);
                    }

                    @Override
                    public final void onCancelled(AbstractChainHandler handler, AbstractCardProcessingModule.CancelReason reason) {
                        accessory.removeChainHandler(handler);
                        "cancel Reason :".concat(String.valueOf(reason.name()));
                        // Any cancel reason is reported as aborted; the reason itself is not
                        // passed to the listener.
                        finishAfterIdle(true, null, null);
                    }

                    @Override
                    public final void onSuccess(AbstractChainHandler handler, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                        accessory.removeChainHandler(handler);
                        "magstripe information : ".concat(String.valueOf(magstripeInformation));
                        // Details are built only from the magstripe information; cardType is not
                        // used.
                        CardDetails cardDetails = new DefaultCardDetails(magstripeInformation);
                        finishAfterIdle(false, cardDetails, null);
                    }
                }, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE), true);
                accessory.addAndSetupChainHandler(cardReadHandler);
            }

            @Override
            public final void onOperationFailure(Object input, MposError error) {
                // The same check as on the success path, so an abort during the prompt keeps its
                // aborted result.
                if (aborting || listener != callback) {
                    return;
                }
                finishAfterIdle(false, null, error);
            }
        });
    }
}
