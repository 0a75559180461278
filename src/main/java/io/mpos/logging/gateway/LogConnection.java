/*
 * Minimal connection contract: connect to a URL with headers, send data and close.
 */
package io.mpos.logging.gateway;

import java.util.Map;

public interface LogConnection {

    void close();

    <T> void send(T data);

    void connect(String url, Map<String, String> headers);
}
