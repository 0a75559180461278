/*
 * Holds one component's update progress: a ready flag, a version name and its configuration items.
 */
package io.mpos.accessory.update;

import io.mpos.shared.workflows.accessory.ConfigurationItem;

public class RequirementSet  {
    private boolean ready;
    private String name;
    /**
     * Null until set; the update workflow reads null as nothing recorded yet and then fills in a
     * fallback item.
     */
    private ConfigurationItem[] items;

    public void setName(String name) {
        this.name = name;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setItems(ConfigurationItem[] items) {
        this.items = items;
    }

    public boolean isReady() {
        return ready;
    }
    public String getName() {
        return name;
    }

    public ConfigurationItem[] getItems() {
        return items;
    }

}
