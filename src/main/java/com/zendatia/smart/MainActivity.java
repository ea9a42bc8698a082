/*
 * Runs the web app inside a Capacitor bridge with the Wi-Fi plugin registered. The back button
 * steps through web history first; with no history left, a second press within the window is
 * needed before the app is sent to the background.
 */
package com.zendatia.smart;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final long EXIT_WINDOW_MS = 1800;
    private long lastBackPress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WifiNetworksPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (getBridge() != null && getBridge().getWebView() != null && getBridge().getWebView().canGoBack()) {
            getBridge().getWebView().goBack();
            lastBackPress = 0;
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // Presses at 1000 and 2500 ms are 1500 ms apart, which is under 1800, so the task is moved
        // to the background.
        if (now - lastBackPress < EXIT_WINDOW_MS) {
            moveTaskToBack(true);
            lastBackPress = 0;
            return;
        }

        lastBackPress = now;
        Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
    }
}
