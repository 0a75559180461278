/*
 * HTTP transport contract. One form sends form-encoded string maps and returns raw text. The other
 * sends a JSON body and maps the reply.
 */
package io.mpos.network.http;

import java.util.Map;

public interface RequestExecutor {

    void execute(HttpMethod method, String url, BackendCallback<String> callback, Map<String, String> headers, Map<String, String> payload);

    <T> void execute(HttpMethod method, String url, Class<T> responseClass, BackendCallback<T> callback, Map<String, String> headers, Object body);

    /**
     * Http methods supported in mpos sdk
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
        PATCH
    }
}
