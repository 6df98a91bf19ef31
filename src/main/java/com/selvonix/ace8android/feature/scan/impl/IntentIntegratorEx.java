/*
 * Subclass of the ZXing IntentIntegrator that adds a prompt setter, which stores the given text as
 * the PROMPT_MESSAGE extra of the scan intent.
 */
package com.selvonix.ace8android.feature.scan.impl;

import android.app.Activity;
import android.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

public class IntentIntegratorEx extends IntentIntegrator {
    public IntentIntegratorEx(Activity activity) {
        super(activity);
    }

    public IntentIntegratorEx(Fragment fragment) {
        super(fragment);
    }

    public void setPrompt(String prompt) {
        addExtra("PROMPT_MESSAGE", prompt);
    }
}
