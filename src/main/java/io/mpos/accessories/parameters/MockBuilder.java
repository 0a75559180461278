/*
 * Collects idle text, locale and keep-alive for a mocked accessory and builds AccessoryParameters
 * with family MOCK and connection type UNKNOWN.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class MockBuilder {
    AccessoryFamily accessoryFamily;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    private MockBuilder() {}

    /**
     * The argument is ignored and the family is always MOCK, so build() never throws for builders
     * made through this constructor.
     */
    MockBuilder(AccessoryFamily family) {
        this.accessoryFamily = AccessoryFamily.MOCK;
    }

    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }

    public MockBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }
    public MockBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public MockBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }
}
