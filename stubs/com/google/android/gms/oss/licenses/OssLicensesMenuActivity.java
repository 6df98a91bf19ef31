/*
 * Stand-in for the screen of play-services-oss-licenses, which no registry here serves: an
 * Activity that lists the Google libraries the app is built with and their licence.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {

    private static final String[] LIBRARIES = {
            "Google Play services (auth, location, maps)", "Google API Client Library for Java",
            "Google HTTP Client Library for Java", "Google Drive API v3 client"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        StringBuilder text = new StringBuilder();
        for (String library : LIBRARIES) {
            text.append(library).append("\nApache License, Version 2.0\n\n");
        }
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
