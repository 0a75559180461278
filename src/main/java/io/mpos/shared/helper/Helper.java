/*
 * Static utilities for random UUID strings, Base64 conversion through android.util.Base64 with
 * DEFAULT flags, padding string arrays, repeating strings, identity-based membership tests, and
 * submitting work to the Bolts background executor.
 */
package io.mpos.shared.helper;

import bolts.Task;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Helper {

    private static final String TAG = "Helper";

    private static ExecutorService mExecutor = Executors.newFixedThreadPool(5);

    /**
     * 60 * 1000 = 60000 milliseconds.
     */
    public static long MILLISECONDS_PER_MINUTE = 60 * 1000;

    private static boolean ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = false;

    public static String createRandomUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Null input gives null. Otherwise the decoded bytes are read as UTF-8 text; malformed Base64
     * makes android.util.Base64 throw IllegalArgumentException.
     */
    public static String decodeBase64(String base64String) {
        if (base64String == null) {
            return null;
        }
        byte[] data = Base64.decode(base64String, Base64.DEFAULT);
        try {
            String stringValue = new String(data, "utf-8");
            return stringValue;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wtf utf-8 isn't supported???");
        }
        return null;
    }

    public static byte[] decodeBase64AsBytes(String base64String) {
        // Unlike decodeBase64, an empty string also yields null, not an empty array.
        if (base64String == null || base64String.length() == 0) {
            return null;
        }
        return Base64.decode(base64String, Base64.DEFAULT);
    }

    /**
     * Encodes the string's UTF-8 bytes. With the DEFAULT flag, Android wraps the output into lines
     * and ends it with a newline.
     */
    public static String encodeBase64(String dataToEncode) {
        if (dataToEncode == null) {
            return null;
        }
        try {
            byte[] data = dataToEncode.getBytes("utf-8");
            String base64String = Base64.encodeToString(data, Base64.DEFAULT);
            return base64String;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wtf utf-8 isn't supported???");
        }
        return null;
    }

    public static String encodeBase64(byte[] dataToEncode) {
        if (dataToEncode == null) {
            return null;
        }
        String base64String = Base64.encodeToString(dataToEncode, Base64.DEFAULT);
        return base64String;
    }

    /**
     * Pads with "" up to size. For example, ["a"] with size 3 gives ["a","",""], null gives size
     * empty strings, an equal length returns the same array instance, and a longer array throws.
     */
    public static String[] ensureStringArrayWithSize(String[] stringArray, int size) {
        if (stringArray == null) {
            String[] array = new String[size];
            for (int i = 0; i < size; i++) {
                array[i] = "";
            }
            return array;
        }
        if (stringArray.length > size) {
            throw new RuntimeException("The array size is greater than the required size." + "required:" + size + "given:" + stringArray.length);
        }
        if (stringArray.length == size) {
            return stringArray;
        }
        int originalLength = stringArray.length;
        String[] array = new String[size];
        for (int i = 0; i < size; i++) {
            if (i < originalLength) {
                array[i] = stringArray[i];
            } else {
                array[i] = "";
            }
        }
        return array;
    }

    /**
     * Appends s length times, so (3, "ab") gives "ababab"; a negative length or null s gives "",
     * and the builder capacity is only a starting size.
     */
    public static String fillStringWithCharacter(final int length, final String s) {
        if (length < 0 || s == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Compares by reference (==), which fits enum constants; other objects match only if they are
     * the same instance. An empty list gives false.
     */
    public static <T> boolean isInEnum(T input, T... enumValues) {
        for (T enumValue : enumValues) {
            if (input == enumValue) {
                return true;
            }
        }
        return false;
    }

    public static <T> Future<T> runAsync(final Callable<T> callable) {
        // Runs on Bolts' shared Task.BACKGROUND_EXECUTOR; the Future carries the callable's result
        // or its exception.
        return Task.BACKGROUND_EXECUTOR.submit(callable);
    }

    public static void setEnforceSynchronousExecutionOnSameThread(boolean enforceSynchronousExecutionOnSameThread) {
        ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = enforceSynchronousExecutionOnSameThread;
    }
}
