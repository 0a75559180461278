package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * One receipt line: the backend key, the printed label and the value.
 */
public class BackendReceiptLineItemDTO {

    /**
     * All three are plain strings and none is required, so any may be null after parsing.
     */
    String key;
    String label;
    String value;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
