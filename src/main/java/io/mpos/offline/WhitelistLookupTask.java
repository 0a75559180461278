/*
 * Resolves the merchant's whitelisted accessories, checking the cache first. On a cache miss, it
 * sends the whitelist request and blocks the calling thread on a one-count latch until a callback
 * stores the result. A successful response also refills the cache and pushes the fetched
 * processing options into the configuration. The result is a holder containing either the
 * accessory set with a null error, or a null set with the error.
 */
package io.mpos.offline;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest2;
import io.mpos.accessory.request.WhitelistedReadersRequest;
import io.mpos.errors.MposError;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class WhitelistLookupTask implements Callable {

	private final DeviceInformation deviceInformation;
	private final ProviderOptions providerOptions;
	/**
	 * Held as AbstractConfiguration because processing options are set through that type.
	 */
	private final AbstractConfiguration configuration;
	private final WhitelistCache whitelistCache;
	private final ProviderUrls backendConnection;
	/**
	 * Written on the callback's thread and read after latch.await. The countDown/await pair makes
	 * this write visible to the waiting thread.
	 */
	private TwoValueHolder<Set<WhitelistAccessory>, MposError> result;
	private DTOConversionHelper conversionHelper = new DTOConversionHelper();
	/**
	 * Has one count and is never reset, so an instance waits for at most one backend answer.
	 * loadWhitelistAccessories creates a new task for each lookup.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	public WhitelistLookupTask(DeviceInformation deviceInformation,
			ProviderOptions providerOptions, Configuration configuration,
			ProviderUrls backendConnection,
			WhitelistCache whitelistCache) {
		this.deviceInformation = deviceInformation;
		this.providerOptions = providerOptions;
		// A Configuration that is not an AbstractConfiguration throws ClassCastException here, at
		// construction time.
		this.configuration = (AbstractConfiguration) configuration;
		this.whitelistCache = whitelistCache;
		this.backendConnection = backendConnection;
	}

	public TwoValueHolder<Set<WhitelistAccessory>, MposError> load() throws InterruptedException {
		// Uses the same key, the merchant identifier, that fetchPaymentWhitelist and the success
		// callback below write under.
		List<BackendWhiteListReaderDTO> readers = whitelistCache.get(providerOptions.getMerchantIdentifier());

		Log.d("LookupWhitelistedAccTask", "cache has file="+(readers != null));
		// A cache hit returns at once, without a request or any latch wait, and leaves the
		// configuration's processing options unchanged.
		if (readers != null) {
			Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(readers);
			return new TwoValueHolder<Set<WhitelistAccessory>, MposError>(whitelistAccessories, null);
		}
		Log.d("LookupWhitelistedAccTask", "asking the cloud.");

		new WhitelistedReadersRequest(deviceInformation, backendConnection,
                new BackendCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {

                    @Override
                    public void onError(BackendRequest2 request, MposError error) {
                        // On failure nothing is cached. The set slot stays null and the error goes
                        // in the second slot, which the caller checks.
                        result = new TwoValueHolder<Set<WhitelistAccessory>, MposError>(null, error);
                        latch.countDown();
                    }

                    @Override
                    public void onResponse(
                            BackendRequest2 request,
                            BackendWhitelistedAccessoriesServiceResponseDTO responseData) {
                        // Raw reader DTOs are cached before conversion, so later cache hits
                        // convert them again.
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), responseData.getData().getWhitelistReaders());
                        ProcessingOptionsContainer ProcessingOptionsContainer = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(responseData.getData().getProcessingOptions());
                        // This is the only path in the lookup that updates the configuration's
                        // processing options.
                        configuration.setProcessingOptionsContainer(ProcessingOptionsContainer);
                        Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(responseData.getData().getWhitelistReaders());
                        result = new TwoValueHolder<>(whitelistAccessories, null);
                        latch.countDown();
                    }
                }, providerOptions.getProviderMode(), providerOptions).execute();
		// Wait until the backend callback has stored a result.
		latch.await();
		return result;

	}

	/**
	 * Delegates to load. When run through Task.callInBackground, an InterruptedException from the
	 * latch wait leaves the task faulted, and loadWhitelistAccessories reports that as a failure.
	 */
	@Override
	public Object call() throws InterruptedException {
		return load();
	}

}
