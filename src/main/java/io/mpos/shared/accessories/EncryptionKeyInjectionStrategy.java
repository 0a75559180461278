package io.mpos.shared.accessories;

/**
 * How encryption keys get into an accessory.
 */
public enum EncryptionKeyInjectionStrategy {
    /**
     * The accessory takes keys neither by generation nor by loading.
     */
    NOT_SUPPORTED,
    KEY_GENERATION,
    KEY_LOADING
}
