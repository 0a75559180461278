/*
 * Checks offline, against stored whitelist data, whether the connected payment accessory needs an
 * update; it extends OfflineWorkflowBase and overrides two of its hooks. startUpdateCheck fails at
 * once when the offline configuration is not configured, and otherwise calls the inherited
 * fetchConfiguration. proceedWithUpdateCheck looks up the whitelist entries matching the accessory
 * and evaluates them in turn. It reports either notifySuccess with a chosen entry and its update
 * requirement, or notifyFailure.
 */
package io.mpos.workflows;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessory.update.OfflineWorkflowBase;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.util.Pair;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class OfflineUpdateCheckWorkflow extends OfflineWorkflowBase {

    public OfflineUpdateCheckWorkflow(Configuration configuration,
                                      AbstractPaymentAccessory accessory) {
        // Only the configuration and the accessory reach the base; the other four constructor
        // arguments are null.
        super(null, null, null, configuration, null, accessory);
    }

    /**
     * Starts from NO_UPDATE_AVAILABLE with an empty component set, and lets the inherited
     * evaluateUpdateStatus adjust it in place for this one entry.
     */
    private DefaultAccessoryUpdateRequirement checkAccessoryUpdate(
            WhitelistAccessory whitelistAccessory) {
        DefaultAccessoryUpdateRequirement updateRequirements = new DefaultAccessoryUpdateRequirement(
                AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE,
                EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));

        evaluateUpdateStatus(updateRequirements, whitelistAccessory);
        return updateRequirements;
    }

    @Override
    protected void startUpdateCheck() {
        if (!offlineConfiguration.isConfigured()) {
            notifyFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING,
                    "SDK is not configured for offline transactions"));
        } else {
            fetchConfiguration();
        }
    }

    @Override
    protected void proceedWithUpdateCheck() {
        Pair<Set<WhitelistAccessory>, MposError> whitelistAccessoriesPair = offlineConfiguration
                .getWhitelistAccessoryForAccessory(paymentAccessory);
        // A lookup error in the pair's second slot ends the check before any entry is examined.
        if (whitelistAccessoriesPair.getSecond() != null) {
            notifyFailure(whitelistAccessoriesPair.getSecond());
            return;
        }

        // Copied into a list so the first and last entries can be taken by index.
        List<WhitelistAccessory> whitelistAccessories = new ArrayList<>(
                whitelistAccessoriesPair.getFirst());

        // Result reported when local configuration disables the check: no update and no
        // components, paired with the first whitelist entry.
        DefaultAccessoryUpdateRequirement updateRequirements = new DefaultAccessoryUpdateRequirement(
                AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE,
                EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));

        if (!DefaultProvider.getProviderLocalConfiguration()
                .isAccessoryUpdatedCheckEnabled()) {
            Log.t("OfflineUpdateCheckWorkflow", "Skipping update check.");
            notifySuccess(whitelistAccessories.get(0), updateRequirements);
            return;
        }

        // the first whitelisted accessory without a pending update wins, otherwise the last one is used
        for (final WhitelistAccessory whitelistAccessory : whitelistAccessories) {
            // Each entry gets a fresh requirement, so after the loop this variable holds the last
            // entry's result.
            updateRequirements = checkAccessoryUpdate(whitelistAccessory);

            // An error recorded by evaluateUpdateStatus stops the loop at once rather than trying
            // later entries.
            if (deviceChecksConfiguration && deviceConfigurationError != null) {
                notifyFailure(deviceConfigurationError);
                return;
            } else if (updateRequirements.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE) {
                Log.t("OfflineUpdateCheckWorkflow", "update requirements=" + updateRequirements);
                notifySuccess(whitelistAccessory, updateRequirements);
                return;
            }
        }

        // Reached only when no entry returned early, that is, when every entry needs an update;
        // the last entry is reported with its own requirement.
        notifySuccess(
                whitelistAccessories.get(whitelistAccessories.size() - 1),
                updateRequirements);
    }
}
