/*
 * Activity that adds no behavior of its own, deferring creation entirely to MiniAppActivity.
 */
package se.cylanex.stretch;

import android.os.Bundle;

import se.cylanex.miniapps.MiniAppActivity;

public class MainActivity extends MiniAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires this super call; skipping it throws SuperNotCalledException.
        super.onCreate(savedInstanceState);
    }
}
