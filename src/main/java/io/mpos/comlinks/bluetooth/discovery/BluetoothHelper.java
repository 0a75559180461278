/*
 * Filters Bluetooth discovery results and sets up connections to a device. filterDevices and
 * filterDevice drop devices that fail the BluetoothDeviceFilter's required checks, and sortDevices
 * orders the rest by that filter's score. connectSocket opens an RFCOMM socket to the chosen
 * device and falls back to a reflective call when the normal connect fails. The last bonded
 * address is kept in the default shared preferences under one key and read once when the helper is
 * built; it feeds the last-used bonus during sorting.
 */
package io.mpos.comlinks.bluetooth.discovery;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class BluetoothHelper {

    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private SharedPreferences preferences;
    private String lastBondedAddress;
    private BluetoothDeviceFilter filteringHelper;

    public String describeDevice(BluetoothDevice device) {
        String info = String.format("[%s] %s", device.getAddress(), device.getName());
        return info;
    }

    public BluetoothHelper(Context context, BluetoothDeviceFilter filteringHelper) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The address is read only here, so an address saved later by saveLastBondedAddress
        // affects sorting only in a helper built afterwards.
        lastBondedAddress = preferences.getString("MPOS:BH:LBD", null);
        this.filteringHelper = filteringHelper;
    }


    public void saveLastBondedAddress(String newLastAddress){
        // Null is ignored, so a saved address is never erased. apply() writes asynchronously.
        if (newLastAddress == null) {
            return;
        }
        preferences.edit().putString("MPOS:BH:LBD", newLastAddress).apply();
    }

    /**
     * The raw list is edited in place through its iterator, so it must support remove and hold
     * only BluetoothDevice elements, or the cast throws.
     */
    public void filterDevices(List availableDevices) {

        Iterator iterator = availableDevices.iterator();
        while (iterator.hasNext()) {

            BluetoothDevice currentDevice = (BluetoothDevice) iterator.next();

            Log.d("BluetoothHelper", "Probing device:" + currentDevice.toString() + " device class:" + currentDevice.getBluetoothClass().getDeviceClass());

            if (!filteringHelper.matchesFilters(currentDevice)) {
                iterator.remove();
            }

        }
    }

    public BluetoothSocket connectSocket(BluetoothDevice theDeviceToListenTo) throws IOException {
        // An IOException from creating this first socket is not caught and goes straight to the
        // caller.
        BluetoothSocket socket = theDeviceToListenTo.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        try {
            socket.connect();
            Log.t("BluetoothHelper", "connected using normal API socket");
        } catch (Exception regularConnectionFailed) {
            // Any failure of the regular connect, not just an IOException, closes that socket and
            // starts the fallback.
            closeQuietly(socket);
            try {
                // Fall back to the hidden createRfcommSocket method on channel 1
                socket = theDeviceToListenTo.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                // The insecure socket only serves to obtain the remote device, and it is closed
                // once the reflective call returns the new socket.
                Method m = socket.getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                BluetoothSocket insecureSocket = socket;
                socket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), Integer.valueOf(1));
                closeQuietly(insecureSocket);

                // An IOException here closes the socket and reaches the caller. Reflection
                // failures are logged and reported to the caller as an IOException.
                try {
                    socket.connect();
                } catch (IOException fallbackConnectionFailed) {
                    closeQuietly(socket);
                    throw fallbackConnectionFailed;
                }

                Log.t("BluetoothHelper", "connected using fallback socket");
            } catch (InvocationTargetException e) {
                Log.w("BluetoothHelper", "fallback connection failed: " + e.getLocalizedMessage(), e);
                closeQuietly(socket);
                throw new IOException("fallback connection failed", e);
            } catch (NoSuchMethodException e) {
                Log.w("BluetoothHelper", "fallback connection failed: " + e.getLocalizedMessage(), e);
                closeQuietly(socket);
                throw new IOException("fallback connection failed", e);
            } catch (IllegalAccessException e) {
                Log.w("BluetoothHelper", "fallback connection failed: " + e.getLocalizedMessage(), e);
                closeQuietly(socket);
                throw new IOException("fallback connection failed", e);
            }
        }

        return socket;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.w("BluetoothHelper", "closing socket failed: " + e.getLocalizedMessage(), e);
        }
    }

    public void sortDevices( List availableDevices) {

        // The filter must know the last bonded address before any score call, because the
        // comparator scores devices lazily.
        filteringHelper.setLastAddress(lastBondedAddress);

        // Sorts by descending score: for scores 6 and 2, rhs.compareTo(lhs) is negative, so the
        // device scoring 6 comes first. Scores are recomputed and logged on every comparison, and
        // equal scores keep their input order because the sort is stable.
        Collections.sort(availableDevices, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {

                Integer lhsScore = filteringHelper.score(lhs);
                Integer rhsScore = filteringHelper.score(rhs);
                return rhsScore.compareTo(lhsScore);
            }
        });

    }

    /**
     * Returns the same device when it passes the required checks and null otherwise; scoring plays
     * no part here.
     */
    public BluetoothDevice filterDevice(BluetoothDevice device) {
        if (filteringHelper.matchesFilters(device)) {
            return device;
        }

        return null;
    }
}
