/*
 * Stand-in for zxing-android-embedded's ScanOptions: what a scan should look for and how the
 * scanner screen behaves; ScanContract puts these into the scan intent.
 */
package com.journeyapps.barcodescanner;

public class ScanOptions {

    public static final String QR_CODE = "QR_CODE";

    /** Comma-separated formats, or null for any. */
    String formats;
    String prompt;
    boolean beepEnabled = true;
    boolean orientationLocked;

    public ScanOptions setDesiredBarcodeFormats(String... formats) {
        this.formats = String.join(",", formats);
        return this;
    }

    /** Text shown on the scanner screen. */
    public ScanOptions setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    public ScanOptions setBeepEnabled(boolean enabled) {
        beepEnabled = enabled;
        return this;
    }

    public ScanOptions setOrientationLocked(boolean locked) {
        orientationLocked = locked;
        return this;
    }
}
