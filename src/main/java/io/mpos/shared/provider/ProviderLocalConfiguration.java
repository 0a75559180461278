/*
 * Holds two local provider flags, one for showing the NFC upgrade screen and one for the accessory
 * update check, both true by default. Instances compare and hash by those two values. Because the
 * fields are public and mutable, the copy constructor lets a caller take an independent snapshot.
 */
package io.mpos.shared.provider;

public class ProviderLocalConfiguration {

    public boolean mShowNFCUpgradeScreen = true;
    public boolean mAccessoryUpdatedCheckEnabled = true;


    public ProviderLocalConfiguration() {
    }

    // copy constructor
    public ProviderLocalConfiguration(ProviderLocalConfiguration other) {
        // Passing null throws NullPointerException. Both fields are primitives, so the copy shares
        // no state with the original.
        mShowNFCUpgradeScreen = other.mShowNFCUpgradeScreen;
        mAccessoryUpdatedCheckEnabled = other.mAccessoryUpdatedCheckEnabled;
    }

    public ProviderLocalConfiguration(boolean showNFCUpgradeScreen, boolean accessoryUpdatedCheckEnabled) {
        mShowNFCUpgradeScreen = showNFCUpgradeScreen;
        mAccessoryUpdatedCheckEnabled = accessoryUpdatedCheckEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared rather than using instanceof, so a subclass instance never
        // equals a base instance, even with the same flags.
        if (o == null || getClass() != o.getClass()) return false;

        ProviderLocalConfiguration that = (ProviderLocalConfiguration) o;

        if (mAccessoryUpdatedCheckEnabled != that.mAccessoryUpdatedCheckEnabled) return false;
        if (mShowNFCUpgradeScreen != that.mShowNFCUpgradeScreen) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Maps each boolean to 0 or 1 and combines them with the multiplier 31, giving 0, 1, 31 or
        // 32. For example, the defaults (true, true) give 31*1+1 = 32. Equal objects always hash
        // alike because equals compares the same two fields.
        int result = (mShowNFCUpgradeScreen ? 1 : 0);
        result = 31 * result + (mAccessoryUpdatedCheckEnabled ? 1 : 0);
        return result;
    }

    public boolean isAccessoryUpdatedCheckEnabled() {
        return mAccessoryUpdatedCheckEnabled;
    }

    public boolean isShowNFCUpgradeScreen() {
        return mShowNFCUpgradeScreen;
    }

}
