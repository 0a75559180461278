/*
 * Hands back the given display update support as PIN support, unwrapped, when its type allows.
 */
package io.mpos.accessories.displayupdate;

import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;

public class DefaultDisplayUpdateSupportFactory {

    public PINDisplayUpdateSupport createPINDisplayUpdateSupport(DisplayUpdateSupport displayUpdateSupport) {
        if (displayUpdateSupport instanceof DefaultPINDisplayUpdateSupport) {
            return (PINDisplayUpdateSupport) displayUpdateSupport;
        }
        // Any other type, and null input since instanceof is false for null, yields null.
        return null;
    }

}
