/*
 * Collects idle text, locale and keep-alive for an audio-jack accessory and turns them into
 * AccessoryParameters. It is obtained from AccessoryParameters.Builder.audioJack(), its setters
 * return the builder for chaining, and build() rejects a null family with
 * IllegalArgumentException.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class AudioJackBuilder {
    AccessoryFamily accessoryFamily;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    private AudioJackBuilder() {}

    AudioJackBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    /**
     * Each call makes a new AccessoryParameters from the current values.
     */
    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }

    public AudioJackBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public AudioJackBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public AudioJackBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }
}
