/*
 * Holds the key-injection part of an update's progress: a ready flag and the set of encryption
 * features found ready.
 */
package io.mpos.accessory.update;

import java.util.EnumSet;

public class EncryptionRequirement {
    private boolean ready;
    /**
     * Null until setFeatures is called.
     */
    private EnumSet<EncryptionFeature> features;

    public enum EncryptionFeature {
        SRED,
        PIN,
        GENERIC
    }

    public void setFeatures(EnumSet<EncryptionFeature> features) {
        this.features = features;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }


    public boolean isReady() {
        return ready;
    }

    public EnumSet<EncryptionFeature> getFeatures() {
        return features;
    }

}
