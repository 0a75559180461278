/*
 * Simulates an interaction component: each request sleeps for a configured delay on a worker
 * thread and then answers its listener according to the mock configuration. Requests for card
 * data, confirmation, number input and text display run on one cached thread pool owned by the
 * instance, whose task counters back isBusy; the idle-screen request runs on a Bolts background
 * task instead. One volatile aborted flag is shared by all requests: abort sets it, each new
 * card-data, confirmation or number request clears it, and those requests check it once after
 * their delay.
 */
package io.mpos.mock.accessories;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AskForCardDataListener;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.parameters.AskForCardDataParameters;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;

import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class MockInteractionComponent implements InteractionComponent {

    /**
     * Cached pool, so every submitted request gets a thread at once and several requests can wait
     * out their delays concurrently.
     */
    private ThreadPoolExecutor executor;
    private MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();
    /**
     * Set by abort and cleared when a new request is made.
     */
    private volatile boolean aborted;

    public MockInteractionComponent() {
        // The cast relies on Executors.newCachedThreadPool returning a ThreadPoolExecutor, which
        // exposes the task counters used by isBusy.
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    @Override
    public void abort() {
        aborted = true;
    }

    @Override
    public void askForCardDataWithParameters(final AskForCardDataParameters parameters, final AskForCardDataListener listener) {
        aborted = false;
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(MockInteractionComponent.this.mockConfiguration.getDelayLong());
                // Abort wins over the configured behaviour; the configuration is then read again
                // for the FAILED check, and any other behaviour yields success.
                if (aborted || mockConfiguration.getAskForCardDataWithParametersBehavior() == MockConfiguration.AskForCardDataWithParametersBehavior.USER_ABORTED) {
                    listener.aborted();
                } else if (MockInteractionComponent.this.mockConfiguration.getAskForCardDataWithParametersBehavior() == MockConfiguration.AskForCardDataWithParametersBehavior.FAILED) {
                    listener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Accessory error mock result."));
                } else {
                    // Fixed mock card data, identical for every successful request.
                    DefaultCardData cardData = new DefaultCardData("0de70cc437d4a3b263af9b3b51203bf7dcf31a37279ee329", "ffff9900022222e00265", "541333******0045");
                    listener.success(cardData);
                }
                return null;
            }
        };
        executor.submit(callable);
    }

    @Override
    public void askForConfirmation(final AskForConfirmationInteractionParameters parameters, final AskForConfirmationListener listener) {
        aborted = false;
        Callable<Void> callable = new Callable() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(MockInteractionComponent.this.mockConfiguration.getDelayLong());
                // The flag is checked only once, after the sleep, so an abort during the delay is
                // reported when the delay ends, not immediately.
                if (aborted) {
                    listener.aborted();
                } else {
                    MockConfiguration.AskForConfirmationInteractionComponentBehavior behaviour = MockInteractionComponent.this.mockConfiguration.getAskForConfirmationInteractionComponentBehavior();
                    switch (behaviour) {
                        case OK_PRESSED:
                            // Each pressed-key behaviour succeeds only when that key is among the
                            // requested confirmation keys; otherwise notifyIfConfirmed does
                            // nothing and the listener gets no callback.
                            notifyIfConfirmed(parameters.getConfirmationKeys(), ConfirmationKey.OK, listener);
                            break;
                        case CANCEL_PRESSED:
                            notifyIfConfirmed(parameters.getConfirmationKeys(), ConfirmationKey.CANCEL, listener);
                            break;
                        case BACK_PRESSED:
                            notifyIfConfirmed(parameters.getConfirmationKeys(), ConfirmationKey.BACK, listener);
                            break;
                        case NUMERIC_PRESSED:
                            notifyIfConfirmed(parameters.getConfirmationKeys(), ConfirmationKey.NUMERIC, listener);
                            break;
                        case IS_BUSY:
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock InteractionComponentBehavior.IS_BUSY"));
                            break;

                    }
                }
                return null;
            }
        };
        executor.submit(callable);
    }

    /**
     * Calls success with the given key only if the request allowed it; for example OK_PRESSED with
     * a key set of just CANCEL and BACK produces no callback at all.
     */
    private void notifyIfConfirmed(EnumSet<ConfirmationKey> confirmationKeys, ConfirmationKey confirmationKey, AskForConfirmationListener askForConfirmationListener) {
        if (confirmationKeys.contains(confirmationKey)) {
            askForConfirmationListener.success(confirmationKey);
        }
    }

    @Override
    public void askForNumber(AskForNumberInteractionParameters parameters, final AskForNumberListener listener) {
        aborted = false;
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(MockInteractionComponent.this.mockConfiguration.getDelayLong());
                if (aborted) {
                    listener.aborted();
                } else {
                    MockConfiguration.AskForNumberInteractionComponentBehavior behavior = MockInteractionComponent.this.mockConfiguration.getAskForNumberInteractionComponentBehavior();
                    switch (behavior) {
                        // ABORT is reported through the same aborted callback as a real abort, so
                        // the listener cannot tell them apart.
                        case ABORT:
                            listener.aborted();
                            break;
                        case SUCCESS:
                            String number = "1234";
                            listener.success(number);
                            break;
                        case IS_BUSY:
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock InteractionComponentBehavior.IS_BUSY"));
                            break;
                    }
                }
                return null;
            }
        };
        executor.submit(callable);
    }

    @Override
    public void displayIdleScreen(final GenericInteractionComponentListener genericInteractionComponentListener) {
        // Unlike the other requests this runs on a Bolts background task rather than the executor,
        // so isBusy does not count it, and it neither clears nor checks the aborted flag.
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(MockInteractionComponent.this.mockConfiguration.getDelayShort());
                genericInteractionComponentListener.success();
                return null;
            }
        };
        Task.callInBackground(callable);
    }

    @Override
    public void displayText(String[] strings, final GenericInteractionComponentListener genericInteractionComponentListener) {
        // Ignores the text and always reports success after the short delay; it does not touch the
        // aborted flag.
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(MockInteractionComponent.this.mockConfiguration.getDelayShort());
                genericInteractionComponentListener.success();
                return null;
            }
        };
        executor.submit(callable);
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.INTERACTION;
    }

    @Override
    public boolean isBusy() {
        // Counts submitted tasks that have not yet completed.
        return executor.getTaskCount() - executor.getCompletedTaskCount() > 0L;
    }

}
