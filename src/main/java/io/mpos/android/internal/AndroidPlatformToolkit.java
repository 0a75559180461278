/*
 * Gives the shared SDK code its Android facilities, all built once in the constructor from one
 * context: device facts, asset loading, an event dispatcher on the main thread, a settable locale
 * and logcat output. createAccessory picks the accessory by family and builds the transport for
 * the connection type first. Only Miura readers over TCP or Bluetooth, and the mock accessory, are
 * served.
 */
package io.mpos.android.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.bluetooth.BluetoothCommunicationModule;
import io.mpos.comlinks.tcp.TcpCommunicationModule;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.platform.MposLogger;
import io.mpos.platform.PlatformToolkit;
import io.mpos.platform.SettableLocalizationToolbox;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.mock.MockCommunicationModule;
import io.mpos.shared.mock.MockPaymentAccessory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The Android side of the SDK: device facts, assets, the main thread dispatcher, logcat logging,
 * the locale and the accessories with their Android transports.
 */
public class AndroidPlatformToolkit implements PlatformToolkit {

    /**
     * Kept for asset access, the debug flag check and the Bluetooth transport, which is the only
     * module that receives it.
     */
    private final Context mContext;
    private final DeviceInformation mDeviceInformation;
    private final AssetsLoader mAssetsLoader;
    private final EventDispatcher mEventDispatcher;
    private final SettableLocalizationToolbox mLocalizationToolbox;
    private final MposLogger mLogger;

    public AndroidPlatformToolkit(Context context) {
        mContext = context;
        mDeviceInformation = new AndroidDeviceInformation(context);
        // Names are resolved against the app's bundled assets. A missing asset comes back from
        // AssetManager.open as an IOException, which this method passes on.
        mAssetsLoader = new AssetsLoader() {
            @Override
            public InputStream getResourceAsInputStream(String name) throws IOException {
                return mContext.getAssets().open(name);
            }
        };
        // Created once, bound to the main looper. post queues the runnable, so even a call made on
        // the main thread runs later and never inline.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Listener callbacks always reach the app on the main thread.
        mEventDispatcher = new EventDispatcher() {
            @Override
            public void fire(Runnable runnable) {
                mainHandler.post(runnable);
            }
        };
        // The field is volatile, so a locale set on one thread is seen by the others. It starts at
        // the default locale of construction time and does not follow later changes to the
        // default.
        mLocalizationToolbox = new SettableLocalizationToolbox() {
            private volatile Locale mLocale = Locale.getDefault();

            @Override
            public Locale getLocale() {
                return mLocale;
            }

            @Override
            public void setLocale(Locale locale) {
                mLocale = locale;
            }
        };
        // Writes straight to logcat, so the SDK's open and close calls have nothing to do here.
        mLogger = new MposLogger() {
            @Override
            public void open() {
                // logcat needs no setup
            }

            @Override
            public void close() {
                // logcat needs no teardown
            }

            @Override
            public void log(int priority, String tag, String message, Exception exception) {
                // the SDK levels TRACE..ERROR are the logcat priorities VERBOSE..ERROR
                if (exception != null) {
                    // Log.println takes no throwable, so the stack trace is appended to the
                    // message to keep it in the same entry.
                    message = message + "\n" + android.util.Log.getStackTraceString(exception);
                }
                // The priority goes to logcat unchanged; for example, an SDK ERROR entry arrives
                // as Log.ERROR.
                android.util.Log.println(priority, tag, message);
            }
        };
    }

    @Override
    public DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }

    @Override
    public AssetsLoader getAssetsLoader() {
        return mAssetsLoader;
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    @Override
    public SettableLocalizationToolbox getLocalizationToolbox() {
        return mLocalizationToolbox;
    }

    @Override
    public MposLogger getLogger() {
        return mLogger;
    }

    @Override
    public boolean isDebugBuild() {
        // Reads the debuggable flag of the app's manifest, not of the SDK. A missing
        // ApplicationInfo counts as a release build.
        ApplicationInfo info = mContext.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Builds the accessory of the requested family on the transport of the requested connection
     * type.
     *
     * @throws IllegalArgumentException for a family or connection this platform cannot serve
     */
    @Override
    public Accessory createAccessory(AccessoryParameters accessoryParameters) {
        // Checked before any transport is made, so a mock accessory never depends on its
        // connection type.
        if (accessoryParameters.getAccessoryFamily() == AccessoryFamily.MOCK) {
            return new MockPaymentAccessory(new MockCommunicationModule(accessoryParameters));
        }
        // The transport is built before the family switch. So an unsupported connection type
        // throws first, even for a family that would otherwise be rejected.
        CommunicationModule communicationModule = createCommunicationModule(accessoryParameters);
        switch (accessoryParameters.getAccessoryFamily()) {
            case MIURA_MPI:
                // Miura MPI is the only real family: any other family goes to the default branch
                // and throws.
                return new MiuraPaymentAccessory(communicationModule);
            default:
                throw new IllegalArgumentException("Accessory family not supported: " + accessoryParameters.getAccessoryFamily());
        }
    }

    /**
     * Maps TCP to a TCP module and EXTERNAL_ACCESSORY to a Bluetooth module. Any other type throws
     * with the type in the message.
     */
    private CommunicationModule createCommunicationModule(AccessoryParameters accessoryParameters) {
        AccessoryConnectionType connectionType = accessoryParameters.getAccessoryConnectionType();
        switch (connectionType) {
            case TCP:
                return new TcpCommunicationModule(accessoryParameters);
            case EXTERNAL_ACCESSORY:
                return new BluetoothCommunicationModule(mContext, accessoryParameters);
            default:
                throw new IllegalArgumentException("Connection type not supported: " + connectionType);
        }
    }
}
