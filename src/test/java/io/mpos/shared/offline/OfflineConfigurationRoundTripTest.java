/*
 * Stores a configuration with one whitelisted reader and reads it back the way the storage code
 * does. The chain goes from Configuration to DTO, to a generic Jackson Map and back to a DTO, and
 * then to a Configuration, after which the versions and the first requirement of each kind are
 * compared.
 */
package io.mpos.shared.offline;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.accessories.AccessoryType;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * A synchronized configuration stored the way ConfigurationStorageImpl stores it and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineConfigurationRoundTripTest {

    @Test
    public void whitelistRequirementsSurviveStorage() {
        WhitelistAccessory reader = new WhitelistAccessory("SN-1", "ACTIVE", "reader-1", AccessoryType.MIURA_M010, null, "3");
        reader.setSoftwareVersion("1-57");
        // Each kind of version has one requirement, so get(0) below reads the one that was added.
        reader.addSoftwareRequirement(new WhitelistAccessoryRequirement("M000-MPI-V1-57.tar.gz", "1-57"));
        reader.setFirmwareVersion("7-5");
        reader.addFirmwareRequirement(new WhitelistAccessoryRequirement("M000-OS-V7-5.tar.gz", "7-5"));
        reader.setConfigurationVersion("12");
        reader.addConfigRequirement(new WhitelistAccessoryRequirement("emv.cfg", "12"));
        OfflineConfiguration configuration = new OfflineConfiguration();
        configuration.setWhitelistAccessories(Collections.singleton(reader));

        DTOConversionHelper helper = new DTOConversionHelper();
        LocalConfigurationDto stored = new ConfigurationToConfigurationDtoConverter(helper).createConfigurationDto(configuration);
        // Two Jackson conversions, DTO to Map and back, go through the same property mapping as
        // JSON text without making a string. A field that Jackson cannot see on the DTO would be
        // lost here.
        LocalConfigurationDto loaded = new ObjectMapper().convertValue(new ObjectMapper().convertValue(stored, Map.class), LocalConfigurationDto.class);
        Configuration restored = new ConfigurationDtoToConfigurationConverter(helper).createConfiguration(loaded);

        // The set holds one accessory, so the first element is the reader stored above.
        WhitelistAccessory restoredReader = restored.getWhitelistAccessories().iterator().next();
        assertEquals("1-57", restoredReader.getSoftwareVersion());
        assertEquals("M000-MPI-V1-57.tar.gz", restoredReader.getRequiredSoftware().get(0).getName());
        assertEquals("7-5", restoredReader.getFirmwareVersion());
        assertEquals("M000-OS-V7-5.tar.gz", restoredReader.getRequiredFirmware().get(0).getName());
        assertEquals("12", restoredReader.getConfigurationVersion());
        assertEquals("emv.cfg", restoredReader.getRequiredConfiguration().get(0).getName());
    }
}
