package com.zendatia.smart;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.NEARBY_WIFI_DEVICES;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The permission pair getNetworks asks for; answer compares the request as a set, so the order
     * here does not matter.
     */
    private static final String[] WIFI = { ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES };
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the WifiManager the activity will look up; it is declared before the activity, so
     * fields set through it apply to the same service.
     */
    private final ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
    /**
     * setup() takes the activity through create, start and resume, so the bridge and its WebView
     * exist for the next field.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();

    @Test
    public void startBuildsTheBridgeWithTheWifiPlugin() {
        assertNotNull(activity.getBridge().getPlugin("WifiNetworks"));
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenWarnsBeforeLeaving() {
        // History is empty, so the first press can only warn.
        pressBackAfter(2000);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        shadowOf(webView).pushEntryToHistory("http://localhost");
        shadowOf(webView).pushEntryToHistory("http://localhost/next");
        // With two history entries the press navigates back instead of warning.
        pressBackAfter(0);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // After goBack one entry remains, so this press warns again, and so does a press 1800 ms
        // later, giving three toasts; a 1799 ms gap then adds none and sends the task to the back.
        pressBackAfter(0);
        pressBackAfter(1800);
        assertEquals(3, ShadowToast.shownToastCount());
        pressBackAfter(1799);
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void getNetworksOnceGrantedListsTheConnectedNetworkThenEachScannedSsidOnce() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setFrequency(5925);
        wifi.setConnectionInfo(info);
        // Traced against the expected data: connected Home at 5925 MHz is 6 GHz and carries no
        // level; scanned Home repeats it and is dropped; quoted "A" is unquoted and kept at 5924
        // as 5 GHz, so the later A is a duplicate; the empty SSID is skipped; 4900 is 5 GHz, 4899
        // is 2.4 GHz, 0 has no band.
        wifi.setScanResults(Arrays.asList(scan("Home", 2412), scan("\"A\"", 5924), scan("A", 2412), scan("", 2412),
            scan("B", 4900), scan("C", 4899), scan("D", 0)));
        // Comparing toString output makes the network order part of the check.
        assertEquals(new JSONObject("{currentSsid:'Home',networks:[{ssid:'Home',connected:true,band:'6 GHz'},"
            + "{ssid:'A',connected:false,level:-50,band:'5 GHz'},{ssid:'B',connected:false,level:-50,band:'5 GHz'},"
            + "{ssid:'C',connected:false,level:-50,band:'2.4 GHz'},{ssid:'D',connected:false,level:-50,band:''}]}").toString(),
            answer(true).getString("data"));

        // At SDK 32 location stays granted from the first part, and the call succeeds with no new
        // prompt even though NEARBY_WIFI_DEVICES is denied.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        shadowOf(app).denyPermissions(NEARBY_WIFI_DEVICES);
        // A WifiInfo with no SSID set yields an empty currentSsid; frequency 1 still counts as 2.4
        // GHz.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance());
        wifi.setScanResults(Arrays.asList(scan("A", 1)));
        assertEquals(new JSONObject("{currentSsid:'',networks:[{ssid:'A',connected:false,level:-50,band:'2.4 GHz'}]}").toString(),
            getNetworks().getString("data"));
    }

    @Test
    public void getNetworksRejectsWithTheMessageOfEachFailure() throws Exception {
        assertEquals("Location permission is required by Android to list nearby Wi-Fi networks.", error(answer(false)));

        shadowOf(app).grantPermissions(WIFI);
        // With this false the shadow throws SecurityException from Wi-Fi calls.
        wifi.setAccessWifiStatePermission(false);
        assertEquals("Android Wi-Fi permission or Location Services are disabled. You can enter the Wi-Fi name manually.",
            error(getNetworks()));

        wifi.setAccessWifiStatePermission(true);
        // A null entry in the scan list produces the scan-unavailable message.
        wifi.setScanResults(Arrays.asList((ScanResult) null));
        assertEquals("Nearby Wi-Fi scan is unavailable. You can enter the Wi-Fi name manually.", error(getNetworks()));

        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        // With WIFI_SERVICE removed the activity gets no WifiManager at all.
        assertEquals("Wi-Fi service is unavailable", error(getNetworks()));
    }

    private void pressBackAfter(long millis) {
        // Advances Robolectric's fake clock so the activity sees exactly this gap since the
        // previous press.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        activity.onBackPressed();
    }

    private JSONObject answer(boolean granted) throws Exception {
        // This first call only raises the permission prompt; its response is ignored.
        getNetworks();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Set.of(WIFI), Set.of(request.requestedPermissions));
        if (granted) {
            // Granting in the shadow app first makes later permission checks pass, since
            // onRequestPermissionsResult alone changes no grant.
            shadowOf(app).grantPermissions(WIFI);
        }
        int result = granted ? PERMISSION_GRANTED : PERMISSION_DENIED;
        // One result per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result, result });
        return response();
    }

    // Posts what Capacitor's native-bridge.js posts, and returns what Capacitor hands back to the page.
    private JSONObject getNetworks() throws Exception {
        Object androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        // Reflection calls postMessage by name on whatever object Capacitor registered, without
        // depending on its class.
        androidBridge.getClass().getMethod("postMessage", String.class).invoke(androidBridge,
            "{\"callbackId\":\"1\",\"pluginId\":\"WifiNetworks\",\"methodName\":\"getNetworks\",\"options\":{}}");
        return response();
    }

    private JSONObject response() throws Exception {
        // Plugin work can run on other loopers and post back to the main one, so all are drained
        // and then main is drained again.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')', so f({"a":1}) gives {"a":1}; null
        // means nothing was evaluated.
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static String error(JSONObject response) throws Exception {
        return response.getJSONObject("error").getString("message");
    }

    private static ScanResult scan(String ssid, int frequency) {
        // Every scan gets the same BSSID, no capabilities and level -50, which is why each scanned
        // network expects level -50.
        return ShadowScanResult.newInstance(ssid, "00:00:00:00:00:00", "", -50, frequency);
    }
}
