/*
 * Builds the set of whitelist entries for accessories. getWhitelist always starts from three fixed
 * entries, each with its own serial number and accessory type. It then adds an entry for each
 * accessory registered through addConnectedAccessory. With INCLUDE_CONNECTED, it also adds an
 * entry for each accessory the provider reports.
 */
package io.mpos.mock.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MockWhitelistMapper {

    /**
     * Grows with each addConnectedAccessory call. Nothing here removes entries, so every later
     * whitelist includes them.
     */
    private Set<Accessory> connectedAccessories = new HashSet<>();
    /**
     * Read only by getWhitelist, and only for INCLUDE_CONNECTED.
     */
    private Provider provider;

    public MockWhitelistMapper(Provider provider) {
        this.provider = provider;

    }

    /**
     * The accessory's serial number fills both serial fields of the entry. MOCK accessories get
     * DEVICE_PERFORMS_CHECK. Every other type gets OK with no required configuration, software or
     * firmware and an empty encryption set.
     */
    private WhitelistAccessory toWhitelistAccessory(Accessory accessory) {
        AccessoryDetails accessoryDetails = accessory.getAccessoryDetails();
        WhitelistAccessory whitelistAccessory = new WhitelistAccessory(
                accessoryDetails.getSerialNumber(),
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                accessory.getType(),
                accessoryDetails.getSerialNumber(),
                null
        );
        if (accessory.getType() == AccessoryType.MOCK) {
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK);
        } else {
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.OK);
            whitelistAccessory.setRequiredConfiguration(null);
            whitelistAccessory.setRequiredSoftware(null);
            whitelistAccessory.setRequiredFirmware(null);
            whitelistAccessory.setRequiredEncryption(EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class));
        }
        return whitelistAccessory;
    }

    /**
     * Builds a new set on each call. An accessory reported by both sources appears once or twice
     * depending on WhitelistAccessory's equality, since a HashSet drops only equal entries.
     */
    public Set<WhitelistAccessory> getWhitelist(MockConfiguration.WhitelistBehavior whitelistBehavior) {
        Set<WhitelistAccessory> accessories = new HashSet<>();
        WhitelistAccessory mockWhitelistAccessory = new WhitelistAccessory(
                "06045370",
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                AccessoryType.MOCK,
                "06045370",
                null
        );
        accessories.add(mockWhitelistAccessory);

        WhitelistAccessory shuttleWhitelistAccessory = new WhitelistAccessory(
                "06045371",
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                AccessoryType.MIURA_SHUTTLE,
                "06045371",
                null
        );
        accessories.add(shuttleWhitelistAccessory);

        WhitelistAccessory verifoneWhitelistAccessory = new WhitelistAccessory(
                "06045372",
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                AccessoryType.VERIFONE_E105,
                "06045372",
                null
        );
        accessories.add(verifoneWhitelistAccessory);
        for (Accessory accessory: connectedAccessories) {
            accessories.add(toWhitelistAccessory(accessory));
        }

        // Any other behavior value leaves the provider's accessories out.
        if (whitelistBehavior == MockConfiguration.WhitelistBehavior.INCLUDE_CONNECTED) {
            for (Accessory accessory: provider.getAccessories()) {
                accessories.add(toWhitelistAccessory(accessory));
            }
        }
        return accessories;
    }

    public void addConnectedAccessory(Accessory accessory) {
        connectedAccessories.add(accessory);
    }
}
