/*
 * Turns a Configuration into a LocalConfigurationDto for local storage, mirroring
 * ConfigurationDtoToConfigurationConverter. createConfigurationDto is the only public method; it
 * hands tokens, merchant details, whitelist accessories and processing options to private
 * builders. A DTO field is left unset when its source part is null, and for deprecated tokens and
 * accessories also when that collection is empty. Enum keys become strings through
 * DTOConversionHelper, and entries whose key maps to null are dropped. Accessory file hashes and
 * binary payloads are written Base64-encoded.
 */
package io.mpos.shared.offline;

import io.mpos.processing.ProcessingOptions;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryFileDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeFallbackDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderRequiredEntitiesDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationToConfigurationDtoConverter {
	
	/**
	 * Helper used for every enum-to-string conversion here (sources, schemes, statuses, CVM,
	 * features, accessory type, encryption status).
	 */
	private final DTOConversionHelper dtoConversionHelper;

	public ConfigurationToConfigurationDtoConverter(DTOConversionHelper dtoConversionHelper) {
		this.dtoConversionHelper = dtoConversionHelper;
	}
	
	
	/**
	 * token must be non-null. createConfigurationDto checks this for the active token but not for
	 * elements of the deprecated list.
	 */
	private BackendConfigurationTokenDTO createBackendConfigurationTokenDtoFromConfigurationToken(ConfigurationToken token) {
		BackendConfigurationTokenDTO backendToken = new BackendConfigurationTokenDTO();	
		backendToken.setToken(token.getIdentifier());
		return backendToken;
	}

	/**
	 * The input map must be non-null. The defaults caller checks this, but the per-scheme inner
	 * maps are passed in unchecked. Sources the helper cannot name are skipped.
	 */
	private Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> createBackendProcessingOptionsMapDto(Map<PaymentDetailsSource, ProcessingOptions> sourceProcessingOptionsMap) {
		Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> resultSchemeDtoMap = new HashMap<>();
		for (Map.Entry<PaymentDetailsSource, ProcessingOptions> sourceProcessingOptionsEntry : sourceProcessingOptionsMap.entrySet()) {
			String source = dtoConversionHelper.createPaymentDetailsSourceString(sourceProcessingOptionsEntry.getKey());
			if (source != null) {
				resultSchemeDtoMap.put(source, createBackendProcessingOptionsSchemeDto(sourceProcessingOptionsEntry.getValue()));
			}
		}
		return resultSchemeDtoMap;
	}

	/**
	 * Flattens one ProcessingOptions into the backend shape. amount becomes noCvmLimit,
	 * secondaryStatus becomes the fallback status, and limit becomes fallback requiredRetries. A
	 * fallback object is always attached, even when the secondary status is null.
	 */
	private BackendProcessingOptionsSchemeDTO createBackendProcessingOptionsSchemeDto(ProcessingOptions processingOptions) {
		BackendProcessingOptionsSchemeDTO backendSchemeDto = new BackendProcessingOptionsSchemeDTO();
		backendSchemeDto.setStatus(dtoConversionHelper.createProcessingOptionsStatusString(processingOptions.getStatus()));
		backendSchemeDto.setCvm(dtoConversionHelper.createProcessingOptionsCVMString(processingOptions.getCvm()));
		backendSchemeDto.setNoCvmLimit(processingOptions.getAmount());
		
		BackendProcessingOptionsSchemeFallbackDTO fallback = new BackendProcessingOptionsSchemeFallbackDTO();
		fallback.setStatus(dtoConversionHelper.createProcessingOptionsStatusString(processingOptions.getSecondaryStatus()));
		fallback.setRequiredRetries(processingOptions.getLimit());
		backendSchemeDto.setFallback(fallback);

		return backendSchemeDto;
	}
	
	/**
	 * Inverse of createAcquirerIdentifiers: a null map yields null, and schemes without a string
	 * form are dropped.
	 */
	private Map<String, String> createMerchantAcquirerIds(Map<PaymentDetailsScheme, String> acquirerIdentifiers) {
		if (acquirerIdentifiers == null) {
			return null;
		}
		Map<String, String> resultMap = new HashMap<>();
		for (Map.Entry<PaymentDetailsScheme, String> entry : acquirerIdentifiers.entrySet()) {
			String scheme = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
			String acquirerId = entry.getValue();
			if (scheme != null) {
				resultMap.put(scheme, acquirerId);
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Returns null for null input, although createConfigurationDto only calls it with non-null
	 * details.
	 */
	private BackendConfigurationMerchantDetailsDTO createMerchantDetailsDto(MerchantDetails merchantDetails) {
		if (merchantDetails == null) {
			return null;
		}
		
		BackendConfigurationMerchantDetailsDTO merchantDetailsDto = new BackendConfigurationMerchantDetailsDTO();
		merchantDetailsDto.setPublicName(merchantDetails.getPublicName());
		merchantDetailsDto.setAddress(merchantDetails.getAddress());
		merchantDetailsDto.setZip(merchantDetails.getZip());
		merchantDetailsDto.setCity(merchantDetails.getCity());
		merchantDetailsDto.setCountry(merchantDetails.getCountry());
		merchantDetailsDto.setContact(merchantDetails.getContact());
		merchantDetailsDto.setAdditionalInformation(merchantDetails.getAdditionalInformation());
		merchantDetailsDto.setAcquirerIds(createMerchantAcquirerIds(merchantDetails.getAcquirerIdentifiers()));
		return merchantDetailsDto;
	}

	/**
	 * processingOptionsContainer must be non-null. Defaults, schemes, features and behaviors are
	 * each set only when the container returns non-null for them, so an absent part stays unset in
	 * the DTO.
	 */
	private BackendProcessingOptionsDTO createProcessingOptionsDto(ProcessingOptionsContainer processingOptionsContainer) {
		BackendProcessingOptionsDTO processingOptionsDTO = new BackendProcessingOptionsDTO();
         
        // Defaults
		Map<PaymentDetailsSource, ProcessingOptions> defaultSourceProcessingOptionsMap = processingOptionsContainer.getSourceOptions();
		if (defaultSourceProcessingOptionsMap != null) {
			processingOptionsDTO.setDefaults(createBackendProcessingOptionsMapDto(defaultSourceProcessingOptionsMap));
		}

        // Schemes
		Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> schemeProcessingOptionsMap = processingOptionsContainer.getSourceSchemeOptions();
		if (schemeProcessingOptionsMap != null) {
			// Two-level map: outer keys are scheme strings, inner keys are source strings, each
			// holding the flattened options for that pair.
			Map<String, Map<String, BackendProcessingOptionsSchemeDTO>> schemeMap = new HashMap<>();
			for (Map.Entry<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> schemeSourceEntry : schemeProcessingOptionsMap.entrySet()) {
				String scheme = dtoConversionHelper.createPaymentDetailsSchemeString(schemeSourceEntry.getKey());
				if (scheme != null) {
					schemeMap.put(scheme, createBackendProcessingOptionsMapDto(schemeSourceEntry.getValue()));
				}
			}
			processingOptionsDTO.setSchemes(schemeMap);
		}

        // Features
		EnumSet<ProcessingOptions.Feature> feature = processingOptionsContainer.getFeatures();
		if (feature != null) {
			// An EnumSet iterates in enum declaration order, so the features list follows that
			// order rather than insertion order.
			List<String> features = new ArrayList<>();
			String featureString;
			for (ProcessingOptions.Feature currentFeature : feature) {
				featureString = dtoConversionHelper.createProcessingOptionsFeatureString(currentFeature);
				
				if (currentFeature != null) {
					features.add(featureString);
				}
			}
			processingOptionsDTO.setFeatures(features);
		}

		// Behaviors are written as an empty list
		if (processingOptionsContainer.getAccessoryBehaviors() != null) {
			// Only the presence of behaviors is recorded; their contents are not converted.
			processingOptionsDTO.setBehavior(new ArrayList<>());
		}
		
		return processingOptionsDTO;
	}

	/**
	 * Uses the constant's name() directly instead of the helper, so each string equals the Java
	 * enum constant name. The set must be non-null, and the output follows declaration order.
	 */
	private List<String> createRequiredEncryptions(EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryptionEnumSet) {
		List<String> resultList = new ArrayList<>();
		for (WhitelistAccessory.RequiredEncryption encryption : requiredEncryptionEnumSet) {
			resultList.add(encryption.name());
		}
		
		return resultList;
	}
	
	/**
	 * The map must be non-null; the only caller checks this. Schemes without a string form are
	 * dropped along with their terminal id.
	 */
	private Map<String, String> createTerminalIds(Map<PaymentDetailsScheme, String> terminalIdMap) {
		Map<String, String> resultMap = new HashMap<>();
		for (Map.Entry<PaymentDetailsScheme, String> entry : terminalIdMap.entrySet()) {
			String scheme = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
			String terminalId = entry.getValue();
			if (scheme != null) {
				resultMap.put(scheme, terminalId);
			}
		}
		
		return resultMap;
	}
	
	/**
	 * One block carries a version plus files keyed by requirement name. If two requirements share
	 * a name, the later one in list order replaces the earlier. md5 and sha256 are passed through
	 * ByteHelper.fromHexString before Base64 encoding, while data and signature are already bytes
	 * and are encoded directly. Null fields stay unset. requirements must be non-null.
	 */
	private BackendWhiteListReaderRequiredEntitiesDTO createWhiteListReaderRequirementEntitiesDto(String version, List<WhitelistAccessoryRequirement> requirements) {
		BackendWhiteListReaderRequiredEntitiesDTO requiredEntitiesDTO = new BackendWhiteListReaderRequiredEntitiesDTO();
		requiredEntitiesDTO.setVersion(version);
		Map<String, BackendAccessoryFileDTO> files = new HashMap<>();
		
		for (WhitelistAccessoryRequirement requirement : requirements) {
			String name = requirement.getName();
			BackendAccessoryFileDTO file = new BackendAccessoryFileDTO();
			file.setVersion(requirement.getVersion());
			if (requirement.getMd5() != null) {
				file.setMd5(Helper.encodeBase64(ByteHelper.fromHexString(requirement.getMd5())));
			}
			
			if (requirement.getSha256() != null) {
				file.setSha256(Helper.encodeBase64(ByteHelper.fromHexString(requirement.getSha256())));
			}
			
			if (requirement.getData() != null) {
				file.setData(Helper.encodeBase64(requirement.getData()));
			}
			
			if (requirement.getSignature() != null) {
				file.setSignature(Helper.encodeBase64(requirement.getSignature()));
			}
			
			files.put(name, file);
		}
		
		requiredEntitiesDTO.setFiles(files);
		return requiredEntitiesDTO;
	}

	/**
	 * The details object is always attached, even when every optional part below is absent. The
	 * transaction counter is written as its toString form. Each software, firmware or
	 * configuration block is written only when both the requirement list and its version are
	 * non-null, so a list without a version is left out.
	 */
	private BackendWhiteListReaderDTO createWhitelistReaderDto(WhitelistAccessory accessory) {
		BackendWhiteListReaderDTO whitelistReaderDTO = new BackendWhiteListReaderDTO();

		whitelistReaderDTO.setIdentifier(accessory.getIdentifier());
		whitelistReaderDTO.setModel(dtoConversionHelper.createAccessoryTypeString(accessory.getType()));
		whitelistReaderDTO.setStatus(accessory.getStatus());
		
		BackendWhiteListReaderDetailsDTO detailsDTO = new BackendWhiteListReaderDetailsDTO();
		detailsDTO.setSerialNo(accessory.getSerialNumber());
		if (accessory.getTransactionCounter() != null) {
			detailsDTO.setTransactionCounter(accessory.getTransactionCounter().toString());
		}
		
		// Software
		if (accessory.getRequiredSoftware() != null && accessory.getSoftwareVersion() != null) {
			detailsDTO.setRequiredSoftware(createWhiteListReaderRequirementEntitiesDto(accessory.getSoftwareVersion(), accessory.getRequiredSoftware()));
		}
		
		// Firmware
		if (accessory.getRequiredFirmware() != null && accessory.getFirmwareVersion() != null) {
			detailsDTO.setRequiredFirmware(createWhiteListReaderRequirementEntitiesDto(accessory.getFirmwareVersion(), accessory.getRequiredFirmware()));
		}
		
		// Configuration
		if (accessory.getRequiredConfiguration() != null && accessory.getConfigurationVersion() != null) {
			detailsDTO.setRequiredConfiguration(createWhiteListReaderRequirementEntitiesDto(accessory.getConfigurationVersion(), accessory.getRequiredConfiguration()));
		}
		
		if (accessory.getEncryptionStatus() != null) {
			detailsDTO.setEncryptionStatus(dtoConversionHelper.createEncryptionStatusString(accessory.getEncryptionStatus()));
		}
		if (accessory.getRequiredEncryption() != null) {
			detailsDTO.setRequiredEncryption(createRequiredEncryptions(accessory.getRequiredEncryption()));
		}
		if (accessory.getTerminalIds() != null) {
			detailsDTO.setTerminalIds(createTerminalIds(accessory.getTerminalIds()));
		}

        whitelistReaderDTO.setDetails(detailsDTO);

        return whitelistReaderDTO;
    }
	
	/**
	 * configuration must be non-null. An empty deprecated-token list or accessory set leaves the
	 * DTO field unset, the same as null.
	 */
	public LocalConfigurationDto createConfigurationDto(Configuration configuration) {
		LocalConfigurationDto configurationDto = new LocalConfigurationDto();

        // Active Token
        if (configuration.getActiveToken() != null) {
            configurationDto.setActive(createBackendConfigurationTokenDtoFromConfigurationToken(configuration.getActiveToken()));
        }

        // Deprecated Tokens
        List<ConfigurationToken> deprecatedTokens = configuration.getDeprecatedTokens();
		if (deprecatedTokens != null && deprecatedTokens.size() > 0) {
			List<BackendConfigurationTokenDTO> deprecatedTokensList = new ArrayList<>();
			for (ConfigurationToken token : deprecatedTokens) {
				deprecatedTokensList.add(createBackendConfigurationTokenDtoFromConfigurationToken(token));
			}
			configurationDto.setDeprecated(deprecatedTokensList);
		}

        // Merchant Details
		MerchantDetails merchantDetails = configuration.getMerchantDetails();
		if (merchantDetails != null) {
			configurationDto.setMerchantDetails(createMerchantDetailsDto(merchantDetails));
		}

        Set<WhitelistAccessory> whitelistAccessories = configuration.getWhitelistAccessories();
        // The list order follows the set's iteration order, which this code does not control.
        if (whitelistAccessories != null && whitelistAccessories.size() != 0) {
			List<BackendWhiteListReaderDTO> whiteListReaderDTOList = new ArrayList<>();
			for (WhitelistAccessory accessory : whitelistAccessories) {
				whiteListReaderDTOList.add(createWhitelistReaderDto(accessory));
			}
            configurationDto.setWhitelistReaders(whiteListReaderDTOList);
        }

        ProcessingOptionsContainer processingOptionsContainer = configuration.getProcessingOptionsContainer();
		if (processingOptionsContainer != null) {
			configurationDto.setProcessingOptions(createProcessingOptionsDto(processingOptionsContainer));
		}
		return configurationDto;
	}

}
