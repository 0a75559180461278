/*
 * A gateway connection scoped to one transaction, sending to the "log" path with the transaction
 * id as an extra header.
 */
package io.mpos.logging.gateway;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public class TransactionLogConnection extends LoggingGatewayConnection {

    private String transactionId;

    public TransactionLogConnection(String token, String transactionId, DeviceInformation deviceInfo, ProviderOptions options, LogConnection listener){
        super(deviceInfo, options.getProviderMode(), token, listener);
        this.transactionId = transactionId;
    }

    @Override
    public String getPath(){
        return "log";
    }

    @Override
    public Map<String, String> getHeaders() {
        // Extends the base headers with the transaction id. This works because super returns a new
        // mutable map.
        Map<String, String> headers = super.getHeaders();
        headers.put("X-Transaction-Id", transactionId);
        return headers;
    }
}
