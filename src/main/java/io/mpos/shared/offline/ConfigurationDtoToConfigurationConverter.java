/*
 * Builds an offline Configuration from a locally stored LocalConfigurationDto, reversing what
 * ConfigurationToConfigurationDtoConverter writes. createConfiguration is the entry point: it
 * fills a new OfflineConfiguration with five parts. Whitelist readers and processing options are
 * converted by the shared DTOConversionHelper. Merchant details, the active token and the
 * deprecated tokens are converted by this class's own public methods. Each of those own methods
 * returns null for a null DTO part, so a missing section stays null on the configuration instead
 * of becoming empty.
 */
package io.mpos.shared.offline;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationDtoToConfigurationConverter {
    /**
     * Shared helper that maps between enum values and their string forms and converts the nested
     * reader and processing-option DTOs; it is set once in the constructor.
     */
    private final DTOConversionHelper dtoConversionHelper;

    public ConfigurationDtoToConfigurationConverter(DTOConversionHelper dtoConversionHelper) {
        this.dtoConversionHelper = dtoConversionHelper;
    }

    /**
     * A null map yields null, not an empty map. Each scheme string key goes through the helper,
     * and keys it resolves to null are dropped; for example, if only one of two keys resolves, the
     * result holds one entry. If two strings resolve to the same scheme, the one iterated later
     * overwrites the other, and HashMap order decides which.
     */
    private Map<PaymentDetailsScheme, String> createAcquirerIdentifiers(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Map<PaymentDetailsScheme, String> resultMap = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            PaymentDetailsScheme scheme = dtoConversionHelper.createPaymentDetailsSchemeFromString(entry.getKey());
            String acquirerId = entry.getValue();
            if (scheme != null) {
                resultMap.put(scheme, acquirerId);
            }
        }

        return resultMap;
    }

    /**
     * Only the token string is carried over; a null DTO means the configuration has no active
     * token.
     */
    public ConfigurationToken createActiveConfigurationTokenFromDto(BackendConfigurationTokenDTO dto) {
        if (dto == null) {
            return null;
        }
        return new ConfigurationToken(dto.getToken());
    }

    /**
     * configurationDto itself must be non-null, since every part is read from it without a check.
     */
    public Configuration createConfiguration(LocalConfigurationDto configurationDto) {
        AbstractConfiguration configuration = new OfflineConfiguration();
        configuration.setWhitelistAccessories(dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(configurationDto.getWhitelistReaders()));
        configuration.setProcessingOptionsContainer(dtoConversionHelper.createProcessingOptionsFromProcessingOptionsDTO(configurationDto.getProcessingOptions()));
        configuration.setMerchantDetails(createMerchantDetailsFromDto(configurationDto.getMerchantDetails()));
        configuration.setActiveToken(createActiveConfigurationTokenFromDto(configurationDto.getActive()));
        configuration.setDeprecatedTokens(createDeprecatedConfigurationTokensFromDto(configurationDto.getDeprecated()));
        return configuration;
    }

    /**
     * A null list yields null. Order is kept one to one, and a null element would throw a
     * NullPointerException when its token is read.
     */
    public List<ConfigurationToken> createDeprecatedConfigurationTokensFromDto(List<BackendConfigurationTokenDTO> tokenDtos) {
        if (tokenDtos == null) {
            return null;
        }
        List<ConfigurationToken> result = new ArrayList<>();
        for (BackendConfigurationTokenDTO tokenDto : tokenDtos) {
            result.add(new ConfigurationToken(tokenDto.getToken()));
        }

        return result;
    }

    /**
     * Copies the plain text fields unchanged; only the acquirer ids need key conversion.
     */
    public MerchantDetails createMerchantDetailsFromDto(BackendConfigurationMerchantDetailsDTO merchantDetailsDto) {
        if (merchantDetailsDto == null) {
            return null;
        }
        MerchantDetails merchantDetails = new MerchantDetails();
        merchantDetails.setPublicName(merchantDetailsDto.getPublicName());
        merchantDetails.setAddress(merchantDetailsDto.getAddress());
        merchantDetails.setZip(merchantDetailsDto.getZip());
        merchantDetails.setCity(merchantDetailsDto.getCity());
        merchantDetails.setCountry(merchantDetailsDto.getCountry());
        merchantDetails.setContact(merchantDetailsDto.getContact());
        merchantDetails.setAdditionalInformation(merchantDetailsDto.getAdditionalInformation());
        merchantDetails.setAcquirerIdentifiers(createAcquirerIdentifiers(merchantDetailsDto.getAcquirerIds()));
        return merchantDetails;
    }

}
