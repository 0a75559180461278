/*
 * Holds receipt localization text as flat labels plus nested values, keyed by an outer key and
 * then an inner key.
 */
package io.mpos.shared.receipt;

import java.util.HashMap;
import java.util.Map;

public class ReceiptLocalization {

    private Map<String, String> labels = new HashMap<>();
    private Map<String, Map<String, String>> values = new HashMap<>();

    public ReceiptLocalization() {
    }

    /**
     * Returns the held map itself, so a caller's edits change this object; the setters store
     * whatever reference they are given.
     */
    public Map<String, String> getLabels() {
        return labels;
    }

    public Map<String, Map<String, String>> getValues() {
        return values;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public void setValues(Map<String, Map<String, String>> values) {
        this.values = values;
    }
}
