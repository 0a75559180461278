/*
 * Base class for an accessory that talks through a CommunicationModule. Outgoing bytes are logged
 * and then passed to the module. Incoming bytes arrive through onIncomingData, are appended to a
 * locked receive buffer, and then the subclass's handleQueuedData runs and drains them with
 * getCurrentQueuedData. On any connection state other than CONNECTED the owning provider is told,
 * and every state change is posted on the event bus. Identity rests on a random id made at
 * construction, so equals and hashCode never depend on type or details.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.specs.helper.ByteHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public abstract class AbstractAccessory implements Accessory, CommunicationDelegate {

    public static final String TAG = "AbstractAccessory";

    /**
     * The number of bytes we print in the logcat in message
     * output.
     */
    static final int BYTES_TO_LOG = 7;
    /**
     * The number of bytes we print in the debug log.
     */
    static final int BYTES_TO_LOG_DEBUG = 1000;
    /**
     * Used for every send and read live for connection state and type; it is set by the
     * constructor.
     */
    public CommunicationModule mCommunicationModule;
    public AccessoryType mAccessoryType = AccessoryType.UNKNOWN;
    public AccessoryDetails mAccessoryDetails;
    /**
     * Stays -1 until setBatteryLevel is called; nothing here checks the range.
     */
    public int mBatteryLevel = -1;
    public AccessoryBatteryState mAccessoryBatteryState = AccessoryBatteryState
            .UNKNOWN;
    protected AccessoryFamily mAccessoryFamily = AccessoryFamily.UNKNOWN;
    protected Locale mLocale = LocalizationServer.FALLBACK_DEFAULT;
    /**
     * Fixed at construction; equals and hashCode use only this id, so two instances with identical
     * type and details are still unequal.
     */
    private final String mInternalUniqueId = Helper.createRandomUUID();
    /**
     * data that is ingress from the accessory
     */
    private final ByteArrayOutputStream mReceiveBuffer;
    /**
     * Null until setProvider is called, and connectionStateChanged dereferences it on any
     * non-connected state, so it must be set before such a state can arrive.
     */
    private AbstractProvider mProvider;

    public AbstractAccessory(CommunicationModule communicationModule) {
        this.mCommunicationModule = communicationModule;
        mReceiveBuffer = new ByteArrayOutputStream();
    }

    /**
     * Logs each outgoing array twice. The info line shows at most the first 7 bytes plus the total
     * length, and the debug line shows at most the first 1000. For a 10-byte array, the info line
     * shows 7 bytes and "... (10 bytes)", while a 5-byte array is shown whole.
     */
    private void logOutgoingData(byte[] data) {
        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
        } else {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
        } else {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
    }

    public abstract void connect(SuccessFailureListener listener);

    @Override
    public void connectionStateChanged(AccessoryConnectionState state) {

        // Every state other than CONNECTED, not only a disconnect, makes the provider react, and
        // this happens before the event is posted.
        if (state != AccessoryConnectionState.CONNECTED) {
            mProvider.internalReactToAccessoryDisconnect(this);
        }

        Log.i(TAG, "Accessory changed state to: " + state);

        // Posted for every state, including CONNECTED, after the provider has already reacted.
        AccessoryConnectionStateChangedEvent event = new AccessoryConnectionStateChangedEvent(this, state);
        BusProvider.getInstance().post(event);

    }

    public abstract void disconnect(SuccessFailureListener listener);

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof AbstractAccessory) {
            AbstractAccessory other = (AbstractAccessory) obj;
            // Two instances are equal only when their ids match or both ids are null.
            if (mInternalUniqueId == null) {
                if (other.mInternalUniqueId != null) {
                    return false;
                }
            } else if (!mInternalUniqueId.equals(other.mInternalUniqueId)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    @Override
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public AccessoryBatteryState getBatteryState() {
        return mAccessoryBatteryState;
    }

    @Override
    public AccessoryConnectionState getConnectionState() {
        // Not cached here: each call asks the module, so the value reflects the transport at that
        // moment.
        return this.mCommunicationModule.getConnectionState();
    }

    @Override
    public AccessoryConnectionType getConnectionType() {
        return this.mCommunicationModule.getConnectionType();
    }

    /**
     * Copies and empties the buffer under one lock, so a chunk written concurrently by
     * onIncomingData lands either in this result or in the next one, never between them. It
     * returns an empty array when nothing is queued.
     */
    protected byte[] getCurrentQueuedData() {
        byte[] data;
        synchronized (mReceiveBuffer) {
            data = mReceiveBuffer.toByteArray();
            mReceiveBuffer.reset();
        }
        return data;
    }

    @Override
    public AccessoryFamily getFamily() {
        return mAccessoryFamily;
    }

    @Override
    public Locale getLocale() {
        return mLocale;
    }

    @Override
    public AccessoryType getType() {
        return mAccessoryType;
    }

    /**
     * Invoked by onIncomingData after each non-empty chunk is queued; implementations take the
     * bytes with getCurrentQueuedData.
     */
    protected abstract void handleQueuedData();

    @Override
    public int hashCode() {
        return (mInternalUniqueId == null) ? 0 : mInternalUniqueId.hashCode();
    }

    @Override
    public void onIncomingData(byte[] data) {
        // Null or empty input is logged and dropped without calling handleQueuedData.
        if (data == null || data.length == 0) {
            Log.i(TAG, "got 0 data");
            return;
        }

        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
        } else {
            Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
        }
        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
        } else {
            Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
        }

        // OutputStream.write(byte[]) declares IOException, hence the catch; even if the write
        // fails, handleQueuedData still runs below.
        try {
            synchronized (mReceiveBuffer) {
                mReceiveBuffer.write(data);
            }
        } catch (IOException e) {
            Log.e(TAG, "exception queueing incoming data");
        }
        // Runs once per accepted chunk, after it is buffered, on the thread that delivered the
        // data.
        handleQueuedData();
    }

    public void sendData(byte[] data) {
        logOutgoingData(data);
        mCommunicationModule.sendData(data);
    }

    /**
     * Same as sendData(byte[]) but passes the waitWithSending flag through to the module
     * unchanged.
     */
    public void sendData(byte[] data, boolean waitWithSending) {
        logOutgoingData(data);
        mCommunicationModule.sendData(data, waitWithSending);
    }

    public void setAccessoryBatteryState(AccessoryBatteryState accessoryBatteryState) {
        this.mAccessoryBatteryState = accessoryBatteryState;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    @Override
    public void setLocale(Locale locale) {
        // The stored value is whatever LocalizationServer returns for the argument, so getLocale
        // may not return the locale that was passed in.
        mLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
    }

    public void setProvider(AbstractProvider provider) {
        this.mProvider = provider;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AbstractAccessory");
        sb.append("{");
        sb.append(", mAccessoryType=").append(mAccessoryType);
        sb.append(", mAccessoryFamily=").append(mAccessoryFamily);
        sb.append(", mAccessoryDetails=").append(mAccessoryDetails);
        sb.append(", mLocale=").append(mLocale);
        sb.append(", mBatteryLevel=").append(mBatteryLevel);
        sb.append(", mAccessoryBatteryState=").append(mAccessoryBatteryState);
        sb.append(", mInternalUniqueId='").append(mInternalUniqueId).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
