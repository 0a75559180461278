/*
 * Holds immutable settings for a barcode scan. They can be built only through the nested Builder,
 * because the constructor is private. A Builder starts from the class-wide defaults (button
 * trigger, continuous mode, beep on), and build copies its current values.
 */
package io.mpos.accessories.components.barcode;

public class StartScanParameters {

    /**
     * These public static fields are not final. A reassignment changes the starting values only of
     * Builders created afterwards.
     */
    public static BarcodeScanTriggerType DEFAULT_TRIGGER_TYPE = BarcodeScanTriggerType.BUTTON_PRESSED;
    public static BarcodeScanMode DEFAULT_SCAN_MODE = BarcodeScanMode.CONTINUOUS;

    private final BarcodeScanTriggerType triggerType;
    private final boolean beep;
    private final BarcodeScanMode scanMode;

    private StartScanParameters(BarcodeScanTriggerType triggerType, boolean beep, BarcodeScanMode scanMode) {
        this.triggerType = triggerType;
        this.beep = beep;
        this.scanMode = scanMode;
    }

    public BarcodeScanMode getScanMode() {
        return this.scanMode;
    }

    public BarcodeScanTriggerType getTriggerType() {
        return this.triggerType;
    }

    public boolean isBeep() {
        return this.beep;
    }

    public static class Builder {
        private BarcodeScanTriggerType triggerType = DEFAULT_TRIGGER_TYPE;
        private BarcodeScanMode scanMode = DEFAULT_SCAN_MODE;
        private boolean beepOn = true;

        public Builder beep(boolean beepOn) {
            this.beepOn = beepOn;
            return this;
        }

        public Builder triggerType(BarcodeScanTriggerType triggerType) {
            // Null falls back to the fixed BUTTON_PRESSED constant, not to the current
            // DEFAULT_TRIGGER_TYPE.
            this.triggerType = (triggerType != null) ? triggerType : BarcodeScanTriggerType.BUTTON_PRESSED;
            return this;
        }

        public Builder mode(BarcodeScanMode scanMode) {
            // Null falls back to the fixed CONTINUOUS constant, not to the current
            // DEFAULT_SCAN_MODE.
            this.scanMode = (scanMode!= null) ? scanMode : BarcodeScanMode.CONTINUOUS;
            return this;
        }

        /**
         * A Builder can be reused, and each call returns a new instance from its current values.
         */
        public StartScanParameters build() {
            return new StartScanParameters(this.triggerType, this.beepOn, this.scanMode);
        }
    }
}
