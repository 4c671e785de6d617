/*
 * Stand-in for zxing-android-embedded's ScanIntentResult: the text a scan read.
 */
package com.journeyapps.barcodescanner;

public final class ScanIntentResult {

    private final String contents;

    ScanIntentResult(String contents) {
        this.contents = contents;
    }

    /** The decoded text, or null when the scan was cancelled. */
    public String getContents() {
        return contents;
    }
}
