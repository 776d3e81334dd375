/*
 * Activity that shows the walk-through layout over a transparent window, with no logic of its own.
 */
package com.meldavik.aya.utily;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.meldavik.aya.R;

public class WalkThroughs extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the screen behind show through wherever the layout
        // draws nothing.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.walk_throughts);
    }
}
