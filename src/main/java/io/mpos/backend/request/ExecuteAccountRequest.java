/*
 * Creates and executes a transaction session under the current merchant in a single call. The
 * constructor builds a merchant-scoped path with localized receipt options, and turns the pending
 * transaction plus the account parameters into one payload. execute posts that payload. The
 * request reports API version v2.1 instead of the inherited value.
 */
package io.mpos.backend.request;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCreateAndExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;

import java.util.Locale;

public class ExecuteAccountRequest extends BackendRequest {
    /**
     * Initialized after super(...) returns, so getMapper runs on a constructed base and the
     * builder exists before the path is assembled below.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getMapper());
    private BackendCreateAndExecuteTransactionPayloadDTO payload;

    public ExecuteAccountRequest(final DeviceInformation deviceInformation,
                                 final ProviderUrls providerUrls,
                                 final Locale pluginLevelLocale,
                                 final ProviderMode providerMode,
                                 final ProviderOptions providerOptions,
                                 final BackendCallback callback,
                                 final Transaction pendingTransaction,
                                 final AccountParameters accountParameters) {

        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);

        // getMerchantIdentifier is inherited and usable here only because super has already run.
        // The receipt options are localized from the plugin-level locale as given, with no
        // separate time zone argument.
        path = "merchants/" + getMerchantIdentifier() + "/transactionSessions?" + queryBuilder.buildLocalizedReceiptOptions(pluginLevelLocale);
        // Both objects go into one create-and-execute payload. The cast limits this request to
        // DefaultTransaction; other Transaction types throw ClassCastException during
        // construction.
        payload = new DTOConversionHelper().createCreateAndExecuteTransactionPayloadDTO((DefaultTransaction) pendingTransaction, accountParameters);
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        // Overrides the inherited version hook, so only this request reports v2.1 while others
        // keep the base value.
        return "v2.1";
    }
}
