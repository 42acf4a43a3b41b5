/*
 * Shows the tutorial text as the whole screen, padded 48 pixels on each side; AccountActivity
 * passes this class name to the SDK camera as its tutorial screen.
 */
package com.talrinia.panasoniccreativesolutions;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells the user how to scan.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.tutorial_text);
        setContentView(text);
    }
}
