/*
 * Stand-in for zxing-android-embedded's ScanContract. The camera scanner is a device: this
 * contract starts a scan intent (action com.google.zxing.client.android.SCAN carrying the
 * options) and hands back the text that the result intent carries in SCAN_RESULT.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public class ScanContract extends ActivityResultContract<ScanOptions, ScanIntentResult> {

    @Override
    public Intent createIntent(Context context, ScanOptions options) {
        Intent i = new Intent("com.google.zxing.client.android.SCAN");
        if (options.formats != null) i.putExtra("SCAN_FORMATS", options.formats);
        if (options.prompt != null) i.putExtra("PROMPT_MESSAGE", options.prompt);
        i.putExtra("BEEP_ENABLED", options.beepEnabled);
        i.putExtra("SCAN_ORIENTATION_LOCKED", options.orientationLocked);
        return i;
    }

    @Override
    public ScanIntentResult parseResult(int resultCode, Intent intent) {
        return new ScanIntentResult(resultCode == Activity.RESULT_OK && intent != null
                ? intent.getStringExtra("SCAN_RESULT") : null);
    }
}
