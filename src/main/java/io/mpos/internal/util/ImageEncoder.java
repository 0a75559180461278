package io.mpos.internal.util;

import android.util.Base64;

/**
 * Turns image bytes, such as a captured signature, into the Base64 text sent to the backend.
 */
public final class ImageEncoder {

    /**
     * Only static helpers, so the private constructor stops instances being made.
     */
    private ImageEncoder() {
    }

    /**
     * The flags are those of android.util.Base64, for example 2 for NO_WRAP.
     */
    public static String encode(byte[] image, int flags) {
        return Base64.encodeToString(image, flags);
    }
}
