/*
 * Describes how to reach one accessory: its family, a connection type, idle text, locale and
 * keep-alive, plus fields that only one transport uses (Bluetooth prefixes, serial port names, or
 * TCP remote and port). Callers start from Builder with a family and pick a transport method to
 * get the matching builder. They set optional values on that builder and call its build(), which
 * checks the family and hands itself to the package-private constructor for that transport. Each
 * constructor sets the connection type itself and copies only its transport's fields, so the other
 * transports' fields stay null or zero. Values are read through getters, and equals and hashCode
 * compare every field except keep-alive.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public class AccessoryParameters implements Serializable{
    /**
     * Never taken from caller input; each constructor fixes it according to which builder type it
     * receives.
     */
    private AccessoryConnectionType mAccessoryConnectionType;
    private AccessoryFamily mAccessoryFamily;
    /**
     * Kept as passed to the builder, so it is null when idleText() was never called.
     */
    private String[] mIdleText;
    private Locale mLocale;
    private boolean mKeepAlive;

    // Bluetooth parameters
    private String mBluetoothNamePrefix;
    private String mBluetoothAddressPrefix;

    // Serial Port parameters
    private String mSerialPortName;
    private String mSerialPortSecondaryName;

    // TCP parameters
    private String mTcpRemote;
    /**
     * Stays 0 unless the parameters come from TcpBuilder, and that 0 still takes part in equals
     * and hashCode.
     */
    private int mTcpPort;

    /**
     * Holds only the family, and each transport method returns a fresh builder carrying it, so one
     * Builder can produce several independent builders. A null family is not rejected here, only
     * later in the chosen builder's build().
     */
    public static class Builder {
        private AccessoryFamily accessoryFamily;

        public Builder(AccessoryFamily accessoryFamily) {
            this.accessoryFamily = accessoryFamily;
        }

        public AudioJackBuilder audioJack() {
            return new AudioJackBuilder(accessoryFamily);
        }

        public BluetoothBuilder bluetooth() {
            return new BluetoothBuilder(accessoryFamily);
        }

        /**
         * The family given to Builder is passed on, but MockBuilder replaces it with MOCK.
         */
        public MockBuilder mocked() {
            return new MockBuilder(accessoryFamily);
        }

        public SerialPortBuilder serialPort(String serialPortName) {
            return new SerialPortBuilder(accessoryFamily, serialPortName);
        }

        /**
         * Remote and port are stored as given; neither here nor in TcpBuilder.build() is the port
         * range checked.
         */
        public TcpBuilder tcp(String remote, int port) {
            return new TcpBuilder(accessoryFamily, remote, port);
        }
    }

    /**
     * Parameters for Audio Jack accessory
     */
    AccessoryParameters(AudioJackBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        // Audio jack has no transport-specific fields, so the Bluetooth, serial and TCP fields
        // keep their defaults of null and 0.
        this.mAccessoryConnectionType = AccessoryConnectionType.AUDIO_JACK;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
        this.mKeepAlive = builder.keepAlive;

    }

    /**
     *  Parameters for Bluetooth accessory
     */
    AccessoryParameters(BluetoothBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        // Bluetooth parameters are tagged EXTERNAL_ACCESSORY, so code that reads the connection
        // type sees that value for them.
        this.mAccessoryConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
        this.mKeepAlive = builder.keepAlive;
        this.mBluetoothAddressPrefix = builder.bluetoothAddressPrefix;
        this.mBluetoothNamePrefix = builder.bluetoothNamePrefix;
    }

    /**
     * Parameters for Mocked accessory
     */
    AccessoryParameters(MockBuilder builder) {
        // Family is fixed to MOCK here as well as in MockBuilder, and the connection type is
        // UNKNOWN.
        this.mAccessoryFamily = AccessoryFamily.MOCK;
        this.mAccessoryConnectionType = AccessoryConnectionType.UNKNOWN;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
        this.mKeepAlive = builder.keepAlive;
    }

    /**
     * Parameters for Serial Port accessory
     */
    AccessoryParameters(SerialPortBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        this.mAccessoryConnectionType = AccessoryConnectionType.SERIAL_PORT;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
        this.mKeepAlive = builder.keepAlive;
        this.mSerialPortName = builder.serialPortName;
        this.mSerialPortSecondaryName = builder.secondaryPortName;
    }

    AccessoryParameters(TcpBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        this.mAccessoryConnectionType = AccessoryConnectionType.TCP;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
        this.mKeepAlive = builder.keepAlive;
        this.mTcpRemote = builder.remote;
        this.mTcpPort = builder.port;
    }

    private AccessoryParameters() {

    }

    public AccessoryConnectionType getAccessoryConnectionType() {
        return mAccessoryConnectionType;
    }

    public AccessoryFamily getAccessoryFamily() {
        return mAccessoryFamily;
    }

    public String getBluetoothAddressPrefix() {
        return mBluetoothAddressPrefix;
    }

    public String getBluetoothNamePrefix() {
        return mBluetoothNamePrefix;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements also change
     * equals and hashCode results of this object.
     */
    public String[] getIdleText() {
        return mIdleText;
    }
    public Locale getLocale() {
        return mLocale;
    }

    public String getSerialPortName(){
        return mSerialPortName;
    }

    public String getSerialPortSecondaryName(){
        return mSerialPortSecondaryName;
    }

    /**
     * Zero for parameters not built through TcpBuilder.
     */
    public int getTcpPort() {
        return mTcpPort;
    }

    public String getTcpRemote() {
        return mTcpRemote;
     }

    public boolean isKeepAlive() {
        return mKeepAlive;
    }

    @Override
    public String toString() {
        // Prints every field, showing unset ones as null or 0; idle text is shown element by
        // element through Arrays.toString.
        return "AccessoryParameters{" +
                "mAccessoryConnectionType=" + mAccessoryConnectionType +
                ", mAccessoryFamily=" + mAccessoryFamily +
                ", mIdleText=" + Arrays.toString(mIdleText) +
                ", mLocale=" + mLocale +
                ", mKeepAlive=" + mKeepAlive +
                ", mBluetoothNamePrefix='" + mBluetoothNamePrefix + '\'' +
                ", mBluetoothAddressPrefix='" + mBluetoothAddressPrefix + '\'' +
                ", mSerialPortName='" + mSerialPortName + '\'' +
                ", mSerialPortSecondaryName='" + mSerialPortSecondaryName + '\'' +
                ", mTcpRemote='" + mTcpRemote + '\'' +
                ", mTcpPort=" + mTcpPort +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass instead of instanceof, so an instance of a subclass is never equal to a
        // plain AccessoryParameters.
        if (o == null || getClass() != o.getClass()) return false;

        AccessoryParameters that = (AccessoryParameters) o;

        if (mTcpPort != that.mTcpPort) return false;
        // Enum constants are compared by identity.
        if (mAccessoryConnectionType != that.mAccessoryConnectionType)
            return false;
        if (mAccessoryFamily != that.mAccessoryFamily) return false;
        // Idle text is compared by content, and two null arrays count as equal.
        if (!Arrays.equals(mIdleText, that.mIdleText)) return false;
        if (mLocale != null ? !mLocale.equals(that.mLocale) : that.mLocale != null) return false;
        if (mBluetoothNamePrefix != null ? !mBluetoothNamePrefix.equals(that.mBluetoothNamePrefix) : that.mBluetoothNamePrefix != null)
            return false;
        if (mBluetoothAddressPrefix != null ? !mBluetoothAddressPrefix.equals(that.mBluetoothAddressPrefix) : that.mBluetoothAddressPrefix != null)
            return false;
        if (mSerialPortName != null ? !mSerialPortName.equals(that.mSerialPortName) : that.mSerialPortName != null)
            return false;
        if (mSerialPortSecondaryName != null ? !mSerialPortSecondaryName.equals(that.mSerialPortSecondaryName) : that.mSerialPortSecondaryName != null)
            return false;
        // mKeepAlive is not compared, so two parameter sets that differ only in keep-alive are
        // equal.
        return !(mTcpRemote != null ? !mTcpRemote.equals(that.mTcpRemote) : that.mTcpRemote != null);

    }

    @Override
    public int hashCode() {
        // Chains the same fields equals compares with multiplier 31, counting null as 0 and
        // leaving keep-alive out to stay consistent with equals. For example, with every other
        // field null and port 8080, each step yields 0 until the last, giving 31 * 0 + 8080 =
        // 8080.
        int result = mAccessoryConnectionType != null ? mAccessoryConnectionType.hashCode() : 0;
        result = 31 * result + (mAccessoryFamily != null ? mAccessoryFamily.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(mIdleText);
        result = 31 * result + (mLocale != null ? mLocale.hashCode() : 0);
        result = 31 * result + (mBluetoothNamePrefix != null ? mBluetoothNamePrefix.hashCode() : 0);
        result = 31 * result + (mBluetoothAddressPrefix != null ? mBluetoothAddressPrefix.hashCode() : 0);
        result = 31 * result + (mSerialPortName != null ? mSerialPortName.hashCode() : 0);
        result = 31 * result + (mSerialPortSecondaryName != null ? mSerialPortSecondaryName.hashCode() : 0);
        result = 31 * result + (mTcpRemote != null ? mTcpRemote.hashCode() : 0);
        result = 31 * result + mTcpPort;
        return result;
    }
}
