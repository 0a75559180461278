/*
 * Turns callbacks from the listener interfaces it implements into event objects and hands them to
 * the registered listeners, keeping back events that arrive while no listener of their kind
 * exists. Each callback wraps its arguments in an internal event and passes it to fire, together
 * with the matching listener set and cache queue. fire posts a runnable to the EventDispatcher,
 * and there internalFire either queues the event (empty set) or calls dispatch on it for each
 * listener. Adding a listener drains that kind's queue back through fire, so early events are
 * replayed in queue order. Accessory and provider component events come from the shared bus
 * instead, which this object joins while a component listener exists, and they are never cached.
 */
package io.mpos.shared.provider.listener;

import com.squareup.otto.Subscribe;

import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.MposListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryComponentEvent;
import io.mpos.shared.events.providercomponent.ProviderComponentEvent;
import io.mpos.shared.helper.Log;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Each implemented interface's callbacks become events for the matching listener set below. The
 * two component listener kinds are not among the implemented interfaces, because their events
 * arrive through the bus subscriptions.
 */
public class InternalEventQueue implements
        AccessoryConnectionStateListener,
        AccessoryProvisionListener,
        AccessoryUpdateListener,
        CaptureTransactionListener,
        QueryTransactionsListener,
        RefundTransactionListener,
        SendCustomerReceiptListener,
        TipAdjustTransactionListener,
        TransactionListener,
        TransactionLookupWithSessionIdentifierListener,
        TransactionLookupWithTransactionIdentifierListener,
        TransactionRegisterListener {

    /**
     * Tag passed to Log.t for the caching and dispatch trace lines.
     */
    private static final String TAG ="InternalEventQueueImpl"; 

    /**
     * One set per listener kind. CopyOnWriteArraySet lets internalFire iterate a snapshot while
     * other threads add or remove listeners, without ConcurrentModificationException. Adding an
     * equal listener twice keeps one entry, so that listener is called once per event.
     */
    private Set<AccessoryConnectionStateListener> mAccessoryConnectionStateListener = new CopyOnWriteArraySet<>();
    private Set<AccessoryUpdateListener> mAccessoryUpdateListener = new CopyOnWriteArraySet<>();
    private Set<AccessoryProvisionListener> mAccessoryProvisionListener = new CopyOnWriteArraySet<>();
    private Set<TransactionListener> mTransactionListener = new CopyOnWriteArraySet<>();
    private Set<TransactionRegisterListener> mTransactionRegisterListener = new CopyOnWriteArraySet<>();
    private Set<TransactionLookupWithSessionIdentifierListener> mTransactionLookupWithSessionIdentifierListener = new CopyOnWriteArraySet<>();
    private Set<TransactionLookupWithTransactionIdentifierListener> mTransactionLookupWithTransactionIdentifierListener = new CopyOnWriteArraySet<>();
    private Set<RefundTransactionListener> mRefundTransactionListener = new CopyOnWriteArraySet<>();
    private Set<CaptureTransactionListener> mCaptureTransactionListeners = new CopyOnWriteArraySet<>();
    private Set<TipAdjustTransactionListener> mTipAdjustTransactionListeners = new CopyOnWriteArraySet<>();
    /**
     * The two component sets also decide bus membership: registerOnBus, unregisterFromBus and
     * reset keep this object registered on the bus while either set is non-empty.
     */
    private Set<AccessoryComponentListener> mAccessoryComponentListeners = new CopyOnWriteArraySet<>();
    private Set<ProviderComponentListener> mProviderComponentListeners = new CopyOnWriteArraySet<>();
    private Set<SendCustomerReceiptListener> mSendCustomerReceiptListeners = new CopyOnWriteArraySet<>();
    private Set<QueryTransactionsListener> mQueryTransactionsListeners = new CopyOnWriteArraySet<>();

    /**
     * One FIFO cache per cached event kind. An event goes in only when its listener set was empty
     * at delivery time, and it comes out when a listener of that kind is added. A
     * LinkedBlockingQueue built without a capacity is thread-safe and holds up to
     * Integer.MAX_VALUE events. Component events have no queue.
     */
    private Queue<AccessoryConnectionStateChangedInternalEvent> mAccessoryConnectionStateEvents = new LinkedBlockingQueue<>();
    private Queue<AccessoryUpdateStateChangedInternalEvent> mAccessoryUpdateEvents = new LinkedBlockingQueue<>();
    private Queue<AccessoryProvisionInternalEvent> mAccessoryProvisionEvents = new LinkedBlockingQueue<>();
    private Queue<TransactionInternalEvent> mTransactionEvents = new LinkedBlockingQueue<>();
    private Queue<RefundTransactionInternalEvent> mRefundTransactionEvents = new LinkedBlockingQueue<>();
    private Queue<CaptureTransactionInternalEvent> mCaptureTransactionEvents = new LinkedBlockingQueue<>();
    private Queue<TipAdjustTransactionInternalEvent> mTipAdjustTransactionEvents = new LinkedBlockingQueue<>();
    private Queue<TransactionRegisterInternalEvent> mTransactionRegisterEvents = new LinkedBlockingQueue<>();
    private Queue<TransactionLookupWithSessionIdentifierInternalEvent> mTransactionLookupWithSessionIdentifierEvents = new LinkedBlockingQueue<>();
    private Queue<TransactionLookupWithTransactionIdentifierInternalEvent> mTransactionLookupWithTransactionIdentifierEvents = new LinkedBlockingQueue<>();
    private Queue<SendCustomerReceiptInternalEvent> mSendCustomerReceiptEvents = new LinkedBlockingQueue<>();
    private Queue<QueryTransactionsInternalEvent> mQueryTransactionsEvents = new LinkedBlockingQueue<>();

    /**
     * Runs every delivery; set once by the constructor and used only by fire.
     */
    private EventDispatcher mEventDispatcher;

    public InternalEventQueue(EventDispatcher eventDispatcher) {
        mEventDispatcher = eventDispatcher;
    }

    /**
     * registerOnBus runs before the add because it registers only while both component sets are
     * still empty. After the add that test would fail, and the first listener would never cause
     * registration. The method is synchronized, like the matching remove and reset, so the test
     * and the set change happen as one step against the other component methods.
     */
    public synchronized void addAccessoryComponentListener(AccessoryComponentListener listener) {
        registerOnBus();
        mAccessoryComponentListeners.add(listener);
    }

    /**
     * Adds the listener, then replays events cached while this kind had none. Example: two
     * onAccessoryConnectSuccess calls arrive with no listener, so internalFire queues both. Adding
     * listener A polls each in FIFO order and fires it again with the same queue and set; A is now
     * in the set, so both are dispatched to A. A second listener added later finds the queue empty
     * and gets no replay.
     */
    public void addAccessoryConnectionStateListener(AccessoryConnectionStateListener listener) {
        mAccessoryConnectionStateListener.add(listener);
        // Each polled event goes back through fire rather than straight to the listener, so replay
        // uses the dispatcher just as live events do. If the set is empty again when the runnable
        // runs, internalFire caches the event once more.
        while (!mAccessoryConnectionStateEvents.isEmpty()) {
            AccessoryConnectionStateChangedInternalEvent event = mAccessoryConnectionStateEvents.poll();
            fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
        }
    }

    /**
     * Same add-then-replay steps as addAccessoryConnectionStateListener, applied to provisioning
     * results.
     */
    public void addAccessoryProvisionListener(AccessoryProvisionListener listener) {
        mAccessoryProvisionListener.add(listener);
        while (!mAccessoryProvisionEvents.isEmpty()) {
            AccessoryProvisionInternalEvent event = mAccessoryProvisionEvents.poll();
            fire(event, mAccessoryProvisionEvents, mAccessoryProvisionListener);
        }
    }

    public void addAccessoryUpdateListener(AccessoryUpdateListener listener) {
        mAccessoryUpdateListener.add(listener);
        while (!mAccessoryUpdateEvents.isEmpty()) {
            AccessoryUpdateStateChangedInternalEvent event = mAccessoryUpdateEvents.poll();
            fire(event, mAccessoryUpdateEvents, mAccessoryUpdateListener);
        }
    }

    /**
     * Capture approvals and failures share one queue, so a late listener receives both kinds from
     * the replay.
     */
    public void addCaptureTransactionListener(CaptureTransactionListener listener) {
        mCaptureTransactionListeners.add(listener);
        while (!mCaptureTransactionEvents.isEmpty()) {
            CaptureTransactionInternalEvent event = mCaptureTransactionEvents.poll();
            fire(event, mCaptureTransactionEvents, mCaptureTransactionListeners);
        }
    }

    /**
     * Same ordering rule as addAccessoryComponentListener: registerOnBus must see both sets before
     * this add. Either component kind alone is enough to keep the bus registration.
     */
    public synchronized void addProviderComponentListener(ProviderComponentListener listener) {
        registerOnBus();
        mProviderComponentListeners.add(listener);
    }

    public void addQueryTransactionsListener(QueryTransactionsListener listener) {
        mQueryTransactionsListeners.add(listener);
        while (!mQueryTransactionsEvents.isEmpty()) {
            QueryTransactionsInternalEvent event = mQueryTransactionsEvents.poll();
            fire(event, mQueryTransactionsEvents, mQueryTransactionsListeners);
        }
    }

    /**
     * Replays cached customer-receipt results, successes and failures alike, since both share
     * mSendCustomerReceiptEvents.
     */
    public void addReceiptSendListener(SendCustomerReceiptListener listener) {
        mSendCustomerReceiptListeners.add(listener);
        while (!mSendCustomerReceiptEvents.isEmpty()) {
            SendCustomerReceiptInternalEvent event = mSendCustomerReceiptEvents.poll();
            fire(event, mSendCustomerReceiptEvents, mSendCustomerReceiptListeners);
        }
    }

    public void addTipAdjustTransactionListener(TipAdjustTransactionListener listener) {
        mTipAdjustTransactionListeners.add(listener);
        while (!mTipAdjustTransactionEvents.isEmpty()) {
            TipAdjustTransactionInternalEvent event = mTipAdjustTransactionEvents.poll();
            fire(event, mTipAdjustTransactionEvents, mTipAdjustTransactionListeners);
        }
    }

    /**
     * Transaction events of every state share one queue: approved, declined, aborted, action
     * required, failure and abort results. They leave the queue in the order they were cached.
     */
    public void addTransactionListener(TransactionListener listener) {
        mTransactionListener.add(listener);
        while (!mTransactionEvents.isEmpty()) {
            TransactionInternalEvent event = mTransactionEvents.poll();
            fire(event, mTransactionEvents, mTransactionListener);
        }
    }

    public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        mTransactionLookupWithSessionIdentifierListener.add(listener);
        while (!mTransactionLookupWithSessionIdentifierEvents.isEmpty()) {
            TransactionLookupWithSessionIdentifierInternalEvent event = mTransactionLookupWithSessionIdentifierEvents.poll();
            fire(event, mTransactionLookupWithSessionIdentifierEvents, mTransactionLookupWithSessionIdentifierListener);
        }
    }

    public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        mTransactionLookupWithTransactionIdentifierListener.add(listener);
        while (!mTransactionLookupWithTransactionIdentifierEvents.isEmpty()) {
            TransactionLookupWithTransactionIdentifierInternalEvent event = mTransactionLookupWithTransactionIdentifierEvents.poll();
            fire(event, mTransactionLookupWithTransactionIdentifierEvents, mTransactionLookupWithTransactionIdentifierListener);
        }
    }

    /**
     * Refund approvals, declines and failures share one queue and are replayed together.
     */
    public void addTransactionRefundListener(RefundTransactionListener listener) {
        mRefundTransactionListener.add(listener);
        while (!mRefundTransactionEvents.isEmpty()) {
            RefundTransactionInternalEvent event = mRefundTransactionEvents.poll();
            fire(event, mRefundTransactionEvents, mRefundTransactionListener);
        }
    }

    public void addTransactionRegisterListener(TransactionRegisterListener listener) {
        mTransactionRegisterListener.add(listener);
        while (!mTransactionRegisterEvents.isEmpty()) {
            TransactionRegisterInternalEvent event = mTransactionRegisterEvents.poll();
            fire(event, mTransactionRegisterEvents, mTransactionRegisterListener);
        }
    }

    /**
     * Defers all of internalFire, both the empty-set check and the dispatch, into one runnable
     * handed to the constructor's EventDispatcher; whether it runs at once or later is up to that
     * dispatcher. Because the check happens inside the runnable, a listener added between fire and
     * the run still receives the event rather than having it cached. T must be a
     * ListenerDispatcher, whose dispatch(listener) delivers the event.
     */
    public <T extends ListenerDispatcher, L extends MposListener> void fire(final T event, final Queue<T> cachedEvents, final Set<L> listeners) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                internalFire(event, cachedEvents, listeners);
            }
        };
        mEventDispatcher.fire(runnable);
    }

    /**
     * Caches or dispatches, never both: when the set is empty the event is queued and the loop
     * below does nothing. The set is read when this method runs, not when fire was called.
     */
    public <T extends ListenerDispatcher, L extends MposListener> void internalFire(T event, Queue<T> cachedEvents, Set<L> listeners) {
        if (listeners.isEmpty()) {
            // A null queue means the kind is not cached. Component events pass null, so with no
            // listener present they are dropped without a log line.
            if (cachedEvents != null) {
                Log.t(TAG, "Caching event: " + event.getClass());
                cachedEvents.add(event);
            }
        }

        // Iterates a snapshot of the copy-on-write set. A listener removed during the loop may
        // still get this event, and one added during it will not. Delivery to each listener is
        // left to event.dispatch.
        for (L listener : listeners) {
            Log.t(TAG, "Dispatching event: " + event.getClass() + " to: " + listener.getClass());
            event.dispatch(listener);
        }
    }

    @Override
    public void onAccessoryCancelConnectFailure(Accessory accessory, MposError error) {
        // Cancel-connect results are built with false as the first argument, as the disconnect
        // results below are. setCancelConnect(true) then flags them so they can be told apart from
        // those disconnect results.
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(false, accessory, error);
        event.setCancelConnect(true);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryCancelConnectSuccess(Accessory accessory) {
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(false, accessory);
        event.setCancelConnect(true);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
        // A failed update check still carries a requirement object, built from two nulls, rather
        // than a null requirement. The error is what separates it from the success event below.
        fire(new AccessoryUpdateStateChangedInternalEvent(new DefaultAccessoryUpdateRequirement(null, null), accessory, error), mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Override
    public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement requirement) {
        fire(new AccessoryUpdateStateChangedInternalEvent(requirement, accessory), mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Subscribe
    public void onAccessoryComponentEvent(AccessoryComponentEvent event) {
        // Bus subscriber that passes null as the cache, so a component event with no listener is
        // dropped, not replayed. It is reached only while this object is registered on the bus.
        fire(event, null, mAccessoryComponentListeners);
    }

    @Override
    public void onAccessoryConnectFailure(MposError error) {
        // Connect results pass true as the first argument and disconnect results pass false. A
        // failed connect carries no accessory, only the error.
        fire(new AccessoryConnectionStateChangedInternalEvent(true, error), mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryConnectSuccess(Accessory accessory) {
        fire(new AccessoryConnectionStateChangedInternalEvent(true, accessory), mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
        fire(new AccessoryConnectionStateChangedInternalEvent(false, accessory, error), mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryDisconnectSuccess(Accessory accessory) {
        fire(new AccessoryConnectionStateChangedInternalEvent(false, accessory), mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryProvisionFailure(Accessory accessory, MposError error) {
        fire(new AccessoryProvisionInternalEvent(accessory, error), mAccessoryProvisionEvents, mAccessoryProvisionListener);
    }

    @Override
    public void onAccessoryProvisionSuccess(Accessory accessory) {
        fire(new AccessoryProvisionInternalEvent(accessory), mAccessoryProvisionEvents, mAccessoryProvisionListener);
    }

    @Override
    public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {
        // Update results use a different constructor from the update-check results above and carry
        // no requirement argument.
        fire(new AccessoryUpdateStateChangedInternalEvent(accessory, error), mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Override
    public void onAccessoryUpdateSuccess(Accessory accessory) {
        fire(new AccessoryUpdateStateChangedInternalEvent(accessory), mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Override
    public void onCaptureTransactionApproved(TransactionParameters authorizationParameters, Transaction transaction) {
        fire(new CaptureTransactionInternalEvent(authorizationParameters, transaction), mCaptureTransactionEvents, mCaptureTransactionListeners);
    }

    @Override
    public void onCaptureTransactionFailure(TransactionParameters authorizationParameters, MposError error) {
        fire(new CaptureTransactionInternalEvent(authorizationParameters, error), mCaptureTransactionEvents, mCaptureTransactionListeners);
    }

    @Override
    public void onCustomerReceiptSendFailure(String transactionIdentifier, MposError error) {
        fire(new SendCustomerReceiptInternalEvent(transactionIdentifier, error), mSendCustomerReceiptEvents, mSendCustomerReceiptListeners);
    }

    @Override
    public void onCustomerReceiptSendSuccess(String transactionIdentifier) {
        // Success goes through the same two-argument constructor as failure with a null error, so
        // the two outcomes differ only in whether the error is null.
        fire(new SendCustomerReceiptInternalEvent(transactionIdentifier, null), mSendCustomerReceiptEvents, mSendCustomerReceiptListeners);
    }

    @Subscribe
    public void onProviderComponentEvent(ProviderComponentEvent event) {
        // Same as onAccessoryComponentEvent, for provider component events: uncached, and reaching
        // listeners only while the bus registration holds.
        fire(event, null, mProviderComponentListeners);
    }

    @Override
    public void onQueryTransactionsFailure(FilterParameters filters, boolean paged, int pageNumber, int pageSize, MposError error) {
        // Filters and paging values go into the event unchanged. Failure and success differ in
        // carrying an error or a transaction list.
        fire(new QueryTransactionsInternalEvent(filters, paged, pageNumber, pageSize, error), mQueryTransactionsEvents, mQueryTransactionsListeners);
    }

    @Override
    public void onQueryTransactionsSuccess(FilterParameters filters, boolean paged, int pageNumber, int pageSize, List<Transaction> transactions) {
        fire(new QueryTransactionsInternalEvent(filters, paged, pageNumber, pageSize, transactions), mQueryTransactionsEvents, mQueryTransactionsListeners);
    }

    @Override
    public void onRefundTransactionApproved(Transaction refundTransaction) {
        // Approved and declined refunds carry a state and the refund transaction. The failure
        // below carries the refund parameters, the error and the transaction to be refunded, with
        // no state.
        fire(new RefundTransactionInternalEvent(RefundTransactionInternalEvent.TransactionState.APPROVED, refundTransaction), mRefundTransactionEvents, mRefundTransactionListener);
    }

    @Override
    public void onRefundTransactionDeclined(Transaction refundTransaction) {
        fire(new RefundTransactionInternalEvent(RefundTransactionInternalEvent.TransactionState.DECLINED, refundTransaction), mRefundTransactionEvents, mRefundTransactionListener);
    }

    @Override
    public void onRefundTransactionFailure(TransactionParameters refundParameters, MposError error, Transaction transactionToRefund) {
        fire(new RefundTransactionInternalEvent(refundParameters, error, transactionToRefund), mRefundTransactionEvents, mRefundTransactionListener);
    }

    @Override
    public void onTipAdjustTransactionApproved(TransactionParameters authorizationParameters, Transaction transaction) {
        fire(new TipAdjustTransactionInternalEvent(authorizationParameters, transaction), mTipAdjustTransactionEvents, mTipAdjustTransactionListeners);
    }

    @Override
    public void onTipAdjustTransactionFailure(TransactionParameters authorizationParameters, MposError error) {
        fire(new TipAdjustTransactionInternalEvent(authorizationParameters, error), mTipAdjustTransactionEvents, mTipAdjustTransactionListeners);
    }

    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        // Abort success and abort failure both use ABORT and differ only by the error argument.
        // ABORTED, below, is a separate state, passed when the transaction itself reports it was
        // aborted.
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORT, transaction, error), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORT, transaction), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORTED, transaction), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionActionRequired(Transaction transaction, TransactionAction transactionActionType, TransactionActionSupport actionSupport) {
        // Action-required events also carry the requested action and its support object, which the
        // other transaction states leave out.
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ACTION_REQUIRED, transaction, transactionActionType, actionSupport), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionApproved(Transaction transaction) {
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.APPROVED, transaction), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.DECLINED, transaction), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionFailure(Transaction transaction, MposError error) {
        // Failure is the one transaction event built without a TransactionState argument.
        fire(new TransactionInternalEvent(transaction, error), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
        // Lookup failures pass a null transaction next to the error, while successes use the
        // two-argument constructor. The same pattern holds for the transaction-identifier lookup
        // below.
        fire(new TransactionLookupWithSessionIdentifierInternalEvent(sessionIdentifier, null, error), mTransactionLookupWithSessionIdentifierEvents, mTransactionLookupWithSessionIdentifierListener);
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
        fire(new TransactionLookupWithSessionIdentifierInternalEvent(sessionIdentifier, transaction), mTransactionLookupWithSessionIdentifierEvents, mTransactionLookupWithSessionIdentifierListener);
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(String transactionIdentifier, MposError error) {
        fire(new TransactionLookupWithTransactionIdentifierInternalEvent(transactionIdentifier, null, error), mTransactionLookupWithTransactionIdentifierEvents, mTransactionLookupWithTransactionIdentifierListener);
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(String transactionIdentifier, Transaction transaction) {
        fire(new TransactionLookupWithTransactionIdentifierInternalEvent(transactionIdentifier, transaction), mTransactionLookupWithTransactionIdentifierEvents, mTransactionLookupWithTransactionIdentifierListener);
    }

    @Override
    public void onTransactionRegisterFailure(MposError error) {
        // Register results carry either the error or the transaction, built through separate
        // constructors.
        fire(new TransactionRegisterInternalEvent(error), mTransactionRegisterEvents, mTransactionRegisterListener);
    }

    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {
        fire(new TransactionRegisterInternalEvent(transaction), mTransactionRegisterEvents, mTransactionRegisterListener);
    }

    /**
     * Registers this object on the shared bus only when both component sets are empty, which is
     * the moment just before the first component listener of either kind is added. Callers must
     * call it before the add and while holding this object's lock. Example: adding accessory
     * listener A registers; adding provider listener P then finds A present and skips
     * registration.
     */
    void registerOnBus() {
        if (mAccessoryComponentListeners.size() == 0 && mProviderComponentListeners.size() == 0) {
            BusProvider.getInstance().register(this);
        }
    }

    /**
     * Removes first and then checks, so unregisterFromBus sees the updated sizes. Removing the
     * last accessory listener keeps the bus registration if a provider listener remains.
     */
    public synchronized void removeAccessoryComponentListener(AccessoryComponentListener listener) {
        mAccessoryComponentListeners.remove(listener);
        unregisterFromBus();
    }

    /**
     * Removing a listener leaves the cache alone. Once the set is empty, later connection-state
     * events are queued again until the next add, and the same holds for every remove method
     * below.
     */
    public void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener listener) {
        mAccessoryConnectionStateListener.remove(listener);
    }

    public void removeAccessoryProvisionListener(AccessoryProvisionListener listener) {
        mAccessoryProvisionListener.remove(listener);
    }

    public void removeAccessoryUpdateListener(AccessoryUpdateListener listener) {
        mAccessoryUpdateListener.remove(listener);
    }

    public void removeCaptureTransactionListener(CaptureTransactionListener listener) {
        mCaptureTransactionListeners.remove(listener);
    }

    /**
     * Mirrors removeAccessoryComponentListener: the bus registration ends only when this removal
     * leaves both component sets empty.
     */
    public synchronized void removeProviderComponentListener(ProviderComponentListener listener) {
        mProviderComponentListeners.remove(listener);
        unregisterFromBus();
    }

    public void removeQueryTransactionsListener(QueryTransactionsListener listener) {
        mQueryTransactionsListeners.remove(listener);
    }

    public void removeReceiptSendListener(SendCustomerReceiptListener listener) {
        mSendCustomerReceiptListeners.remove(listener);
    }

    public void removeTipAdjustTransactionListener(TipAdjustTransactionListener listener) {
        mTipAdjustTransactionListeners.remove(listener);
    }

    public void removeTransactionListener(TransactionListener listener) {
        mTransactionListener.remove(listener);
    }

    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        mTransactionLookupWithSessionIdentifierListener.remove(listener);
    }

    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        mTransactionLookupWithTransactionIdentifierListener.remove(listener);
    }

    public void removeTransactionRefundListener(RefundTransactionListener listener) {
        mRefundTransactionListener.remove(listener);
    }

    public void removeTransactionRegisterListener(TransactionRegisterListener listener) {
        mTransactionRegisterListener.remove(listener);
    }

    /**
     * Drops every listener and every cached event, so events fired before the reset are never
     * replayed. If any component listener was present, this object is also unregistered from the
     * bus.
     */
    public synchronized void reset() {
        // Must be read before the clears below. Afterwards both component sets are empty, and the
        // condition that registerOnBus and unregisterFromBus track would be lost.
        boolean registeredOnBus = mAccessoryComponentListeners.size() != 0 || mProviderComponentListeners.size() != 0;
        mAccessoryConnectionStateListener.clear();
        mAccessoryUpdateListener.clear();
        mAccessoryProvisionListener.clear();
        mTransactionListener.clear();
        mTransactionRegisterListener.clear();
        mTransactionLookupWithSessionIdentifierListener.clear();
        mTransactionLookupWithTransactionIdentifierListener.clear();
        mRefundTransactionListener.clear();
        mCaptureTransactionListeners.clear();
        mTipAdjustTransactionListeners.clear();
        mAccessoryComponentListeners.clear();
        mProviderComponentListeners.clear();
        mSendCustomerReceiptListeners.clear();
        mQueryTransactionsListeners.clear();
        if (registeredOnBus) {
            BusProvider.getInstance().unregister(this);
        }

        // Queues are cleared after the listener sets. A runnable handed to the dispatcher before
        // reset may still run afterwards, find its set empty and cache its event again.
        mAccessoryConnectionStateEvents.clear();
        mAccessoryUpdateEvents.clear();
        mAccessoryProvisionEvents.clear();
        mTransactionEvents.clear();
        mRefundTransactionEvents.clear();
        mCaptureTransactionEvents.clear();
        mTipAdjustTransactionEvents.clear();
        mTransactionRegisterEvents.clear();
        mTransactionLookupWithSessionIdentifierEvents.clear();
        mTransactionLookupWithTransactionIdentifierEvents.clear();
        mSendCustomerReceiptEvents.clear();
        mQueryTransactionsEvents.clear();
    }

    /**
     * Inverse of registerOnBus: unregisters once both component sets are empty, so it must run
     * after the removal. Continuing the example: removing A leaves P and keeps the registration,
     * and removing P then unregisters.
     */
    void unregisterFromBus() {
        if (mAccessoryComponentListeners.size() == 0 && mProviderComponentListeners.size() == 0) {
            BusProvider.getInstance().unregister(this);
        }
    }

}
