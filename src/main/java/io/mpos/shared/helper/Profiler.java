/*
 * Keeps one shared timeline of profiling entries (begin, end or error per category), each stamped
 * with a UTC millisecond string, plus weak references to the current provider, transaction and
 * accessory. The three measurement methods all go through addToProfilerItems, which first trims
 * repeated accessory-connect attempts. Reset and persist act only when the caller's TriggerSource
 * equals the one currently set, so the owner of the session decides when the timeline is cleared.
 * persistFromTriggerSource asks the provider's online or offline transaction processor to
 * initialize, chosen by the mode stored at the last reset.
 */
package io.mpos.shared.helper;

import io.mpos.accessories.Accessory;
import io.mpos.operations.TransactionOperations;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class Profiler {

    public enum Action {
        BEGIN,
        END,
        ERROR
    }

    public enum Category {
        INTERNAL,
        PROVIDER,
        HTTP,
        ACCESSORY_CONNECT,
        ACCESSORY_UPDATE_CHECK,
        ACCESSORY_UPDATE,
        ACCESSORY_PROVISION,
        TRANSACTION_LOOKUP,
        TRANSACTION_REGISTRATION,
        TRANSACTION_REFUND,
        TRANSACTION_CAPTURE,
        TRANSACTION_TIP_ADJUST,
        SYNCHRONIZE_CONFIGURATION,
        TRANSACTION_PROCESSING,
        TRANSACTION_PROCESSING_UPDATE_CHECK,
        TRANSACTION_PROCESSING_DETECTING_CARD,
        TRANSACTION_PROCESSING_PAYMENT_WORKFLOW,
        TRANSACTION_PROCESSING_ON_DEVICE,
        TRANSACTION_PROCESSING_ACTION_REQUIRED,
        TRANSACTION_PROCESSING_EXECUTE,
        TRANSACTION_PROCESSING_FINALIZE,
        TRANSACTION_PROCESSING_ABORT,
        TRANSACTION_PROCESSING_VOID,
        TRANSACTION_PROCESSING_ERROR,

        TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
        TRANSACTION_PROVIDER_PRINTING_PROCESS,
        TRANSACTION_PROVIDER_CARD_PROCESS,
        TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS,
        TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS,

        RECEIPT_QUERY,
        TRANSACTION_QUERY,
        DCC_LOOKUP
    }

    public enum TriggerSource {
        PROVIDER,
        TRANSACTION_PROVIDER
    }

    /**
     * Items are created only inside Profiler's own methods; as an inner class each one also holds
     * a reference to the enclosing Profiler.
     */
    public class ProfilerItem {
        /**
         * Written directly by endMeasurementWithError; it stays null on BEGIN and END items.
         */
        String mError;

        Category mCategory;
        Action mAction;
        /**
         * Holds the formatted string from getCurrentUtcString, not a numeric time.
         */
        String mTimepoint;
        String mInfo;

        public ProfilerItem(Category category, Action action, String timepoint) {
            mCategory = category;
            mAction = action;
            mTimepoint = timepoint;
        }

        public ProfilerItem(Category category, Action action, String timepoint, String info) {
            mCategory = category;
            mAction = action;
            mTimepoint = timepoint;
            mInfo = info;
        }

        public Action getAction() {
            return mAction;
        }

        public Category getCategory() {
            return mCategory;
        }

        public String getError() {
            return mError;
        }

        public String getInfo() {
            return mInfo;
        }

        public String getTimepoint() {
            return mTimepoint;
        }

        @Override
        public String toString() {
            return "ProfilerData{" +
                    "mCategory=" + mCategory +
                    ", mAction=" + mAction +
                    ", mTimepoint=" + mTimepoint +
                    ", mInfo='" + mInfo + '\'' +
                    ", mError='" + mError + '\'' +
                    '}';
        }
    }

    /**
     * The provider, transaction and accessory are held weakly, so the profiler does not keep them
     * alive, and the getters return null once they are collected.
     */
    private WeakReference<Accessory> mAccessory;
    private String mAccessoryIdentifier;

    private String mPhoneInfo;

    /**
     * A copy-on-write list lets callers iterate a snapshot while new entries are added; each add
     * copies the backing array.
     */
    private List<ProfilerItem> mProfileItems;
    private WeakReference<Transaction> mTransaction;
    private WeakReference<DefaultProvider> mProvider;

    private TriggerSource mTriggerSource = TriggerSource.PROVIDER;
    /**
     * Marks the start of the current session; it is set at construction and again by each reset
     * that takes effect.
     */
    private String mReferenceTimestamp;
    private TransactionMode mMode = TransactionMode.ONLINE;

    private static Profiler sharedProfiler;
    /**
     * This formatter is shared by all callers and is guarded by the synchronized
     * getCurrentUtcString, because SimpleDateFormat keeps mutable state.
     */
    private static SimpleDateFormat mUtcDateFormat;

    private Profiler() {
        mProfileItems = new CopyOnWriteArrayList<>();
        // The field initializers have already set the trigger source to PROVIDER, so this call
        // passes the source check and starts a clean ONLINE session.
        resetFromTriggerSource(TriggerSource.PROVIDER);
        mReferenceTimestamp = getCurrentUtcString();
    }

    private void addToProfilerItems(ProfilerItem profileItem) {
        checkAndDeleteAccessoryConnectErrorRepetition(profileItem);
        mProfileItems.add(profileItem);
    }

    // do not accumulate failed connection attempts
    private void checkAndDeleteAccessoryConnectErrorRepetition(ProfilerItem newProfileItem) {
        // Trimming runs only when a new ACCESSORY_CONNECT BEGIN arrives; all other entries are
        // appended without a check.
        if (newProfileItem.getCategory() == Category.ACCESSORY_CONNECT && newProfileItem.getAction() == Action.BEGIN) {
            int counter = 0;
            int firstBeginConnectItemIndex = -1;

            // Scans at most the last five entries, newest first. When a second connect BEGIN is
            // found, everything from the newer one to the end is cleared. Example: with [...CB1,
            // ERR1, CB2, ERR2], CB2 and ERR2 are removed, then the new CB3 is added, giving
            // [...CB1, ERR1, CB3]. The first failed attempt stays, and later ones replace each
            // other.
            for (int i = mProfileItems.size() - 1, j = 4; i >= 0 && j >= 0; i--, j--) {
                ProfilerItem item = mProfileItems.get(i);

                if (item.getCategory() == Category.ACCESSORY_CONNECT && item.getAction() == Action.BEGIN) {
                    counter++;

                    if (counter == 1) {
                        firstBeginConnectItemIndex = i;
                        continue;
                    }

                    if (counter == 2) {
                        // The clear removes only indices above i, so the scan can safely continue
                        // downward; a third match has no effect because counter is then past 2.
                        mProfileItems.subList(firstBeginConnectItemIndex, mProfileItems.size()).clear();
                    }
                }
            }
        }
    }

    /**
     * Formats the current time as year-month-day hours:minutes:seconds.milliseconds in UTC,
     * creating the shared formatter on first use.
     */
    static synchronized String getCurrentUtcString() {
        if (mUtcDateFormat == null) {
            mUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            mUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return mUtcDateFormat.format(new Date());
    }

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static Profiler getInstance() {
        if (sharedProfiler == null) {
            sharedProfiler = new Profiler();
        }

        return sharedProfiler;
    }

    private void setPhoneInfo(DeviceInformation deviceInformation) {
        // Combines manufacturer and device name, separated by a single space.
        mPhoneInfo = deviceInformation.getManufacturer() + ' ' + deviceInformation.getDeviceName();
    }

    /* add a measurement entry for Category and info type */
    public void beginMeasurement(Category category, String info) {
        addToProfilerItems(new ProfilerItem(category, Action.BEGIN, getCurrentUtcString(), info));
    }

    /* add a completion entry */
    public void endMeasurement(Category category, String info) {
        addToProfilerItems(new ProfilerItem(category, Action.END, getCurrentUtcString(), info));
    }

    /* add a completion error measurement entry */
    public void endMeasurementWithError(Category category, String message) {
        // Error entries carry the message in mError and leave mInfo null, unlike begin and end
        // entries.
        ProfilerItem item = new ProfilerItem(category, Action.ERROR, getCurrentUtcString());
        item.mError = message;
        addToProfilerItems(item);
    }

    public Accessory getAccessory() {
        // Null before setAccessory is called, after a reset, or once the accessory has been
        // collected.
        if (mAccessory == null) {
            return null;
        }

        return mAccessory.get();
    }

    public String getAccessoryIdentifier() {
        return mAccessoryIdentifier;
    }

    public String getPhoneInfo() {
        return mPhoneInfo;
    }

    /**
     * Returns the live list itself, so callers see later additions and clears, and any change they
     * make alters the profiler's timeline.
     */
    public List<ProfilerItem> getProfileItems() {
        return mProfileItems;
    }

    public DefaultProvider getProvider() {
        if (mProvider == null) {
            return null;
        }

        return mProvider.get();
    }

    public String getReferenceTimestamp() {
        return mReferenceTimestamp;
    }

    public Transaction getTransaction() {
        if (mTransaction == null) {
            return null;
        }

        return mTransaction.get();
    }

    public TriggerSource getTriggerSource() {
        return mTriggerSource;
    }

    public void persistFromTriggerSource(TriggerSource triggerSource) {
        // Ignored unless the caller is the currently active trigger source.
        if (mTriggerSource != triggerSource) {
            return;
        }

        DefaultProvider provider = getProvider();
        // No-op when no provider was set or it has been collected.
        if (provider == null) {
            return;
        }

        // The mode saved by the last reset picks the online or offline processor. Both listeners
        // are empty, so the outcome of initialize is not observed here.
        if (mMode == TransactionMode.ONLINE) {
            provider.getTransactionProcessor().initialize(new GenericOperationSuccessFailureListener<TransactionOperations, Void>() {
                @Override
                public void onOperationFailure(TransactionOperations source, MposError error) {

                }

                @Override
                public void onOperationSuccess(TransactionOperations source, Void result) {

                }
            });
        } else {
            provider.getOfflineTransactionProcessor().initialize(new GenericOperationSuccessFailureListener<TransactionOperations, Void>() {
                @Override
                public void onOperationFailure(TransactionOperations source, MposError error) {

                }

                @Override
                public void onOperationSuccess(TransactionOperations source, Void result) {

                }
            });
        }
    }

    public void resetFromTriggerSource(TriggerSource triggerSource) {
        // Defaults the session to ONLINE mode.
        resetFromTriggerSource(triggerSource, TransactionMode.ONLINE);
    }

    public void resetFromTriggerSource(TriggerSource triggerSource, TransactionMode transactionMode) {
        if (mTriggerSource != triggerSource) {
            return;
        }

        mMode = transactionMode;
        // Clears the entries, transaction and accessory, but keeps the provider, phone info and
        // trigger source.
        mProfileItems.clear();
        mTransaction = null;
        mAccessory = null;
        mAccessoryIdentifier = null;

        mReferenceTimestamp = getCurrentUtcString();
    }

    public void setAccessory(Accessory accessory) {
        mAccessory = new WeakReference<>(accessory);
    }

    public void setAccessoryIdentifier(String accessoryIdentifier) {
        mAccessoryIdentifier = accessoryIdentifier;
    }

    public void setPhoneInfo(String phoneInfo) {
        mPhoneInfo = phoneInfo;
    }

    public void setProvider(DefaultProvider provider) {
        // The referent is read back at once, so a null provider throws NullPointerException here.
        // The provider also supplies the phone info through its platform toolkit.
        mProvider = new WeakReference<>(provider);
        setPhoneInfo(mProvider.get().getPlatformToolkit().getDeviceInformation());
    }

    public void setTransaction(Transaction transaction) {
        mTransaction = new WeakReference<>(transaction);
    }

    /**
     * Decides which caller's reset and persist calls take effect from now on.
     */
    public void setTriggerSource(TriggerSource triggerSource) {
        mTriggerSource = triggerSource;
    }
}
