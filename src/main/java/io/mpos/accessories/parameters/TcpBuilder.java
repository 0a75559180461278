/*
 * Collects a remote host and port plus the shared idle text, locale and keep-alive settings, and
 * builds AccessoryParameters tagged TCP. It is obtained from
 * AccessoryParameters.Builder.tcp(remote, port), and its setters chain before build().
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class TcpBuilder {
    AccessoryFamily accessoryFamily;
    String remote;
    int port;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    private TcpBuilder() {}

    TcpBuilder(AccessoryFamily accessoryFamily, String remote, int port) {
        this.accessoryFamily = accessoryFamily;
        this.remote = remote;
        this.port = port;
    }

    /**
     * Validates only the family; a null remote or any int port, negative ones included, reaches
     * the parameters as is.
     */
    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }

    public TcpBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }
    public TcpBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public TcpBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }



}
