/*
 * Exposes a getNetworks call to the web layer that lists the current Wi-Fi network and nearby
 * ones. If the permission alias for this Android version is already granted, it answers at once;
 * otherwise it requests that alias and finishes in permissionCallback. The response carries
 * currentSsid and a networks array in which the connected network comes first and each SSID
 * appears only once.
 */
package com.zendatia.smart;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One alias covers both permissions, so both are requested and checked together. Before Android 13
 * the location alias is used alone.
 */
@CapacitorPlugin(
    name = "WifiNetworks",
    permissions = {
        @Permission(
            alias = "wifi",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES
            }
        ),
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class WifiNetworksPlugin extends Plugin {
    @PluginMethod
    public void getNetworks(PluginCall call) {
        if (getPermissionState(wifiAlias()) == PermissionState.GRANTED) {
            respondWithNetworks(call);
            return;
        }

        requestPermissionForAlias(wifiAlias(), call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        if (getPermissionState(wifiAlias()) != PermissionState.GRANTED) {
            call.reject("Location permission is required by Android to list nearby Wi-Fi networks.");
            return;
        }

        respondWithNetworks(call);
    }

    private void respondWithNetworks(PluginCall call) {
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                call.reject("Wi-Fi service is unavailable");
                return;
            }

            // The scan is not awaited, so getScanResults below returns whatever results the system
            // already holds.
            wifiManager.startScan();

            JSObject ret = new JSObject();
            WifiInfo info = wifiManager.getConnectionInfo();
            // Null connection info or an unknown SSID leaves currentSsid empty, so no connected
            // entry is added.
            String currentSsid = info == null ? "" : cleanSsid(info.getSSID());
            ret.put("currentSsid", currentSsid);

            JSArray networks = new JSArray();
            // Tracks cleaned SSIDs so that access points sharing a name, and the connected
            // network, are listed only once.
            Set<String> seen = new HashSet<>();

            if (!currentSsid.isEmpty()) {
                JSObject current = new JSObject();
                current.put("ssid", currentSsid);
                current.put("connected", true);
                current.put("band", wifiBand(info == null ? 0 : info.getFrequency()));
                networks.put(current);
                seen.add(currentSsid);
            }

            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult result : scanResults) {
                    String ssid = cleanSsid(result.SSID);
                    // Entries whose cleaned name is empty are dropped, and for a repeated name the
                    // first result wins.
                    if (ssid.isEmpty() || seen.contains(ssid)) {
                        continue;
                    }

                    JSObject network = new JSObject();
                    network.put("ssid", ssid);
                    network.put("connected", false);
                    // Only scanned networks report a signal level; the connected entry has none.
                    network.put("level", result.level);
                    network.put("band", wifiBand(result.frequency));
                    networks.put(network);
                    seen.add(ssid);
                }
            }

            ret.put("networks", networks);
            call.resolve(ret);
        } catch (SecurityException error) {
            call.reject("Android Wi-Fi permission or Location Services are disabled. You can enter the Wi-Fi name manually.");
        } catch (RuntimeException error) {
            call.reject("Nearby Wi-Fi scan is unavailable. You can enter the Wi-Fi name manually.");
        }
    }

    private String wifiAlias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "wifi" : "location";
    }

    // Removes the quotes around SSIDs, so "Home" becomes Home, and maps null or the unknown
    // placeholder to empty.
    private String cleanSsid(String value) {
        if (value == null || value.equals("<unknown ssid>")) {
            return "";
        }

        return value.replace("\"", "").trim();
    }

    // Maps a frequency in MHz to a band label: 2437 gives 2.4 GHz, 5180 gives 5 GHz, 5955 gives 6
    // GHz, and zero or a negative value gives empty.
    private String wifiBand(int frequency) {
        if (frequency >= 5925) {
            return "6 GHz";
        }

        if (frequency >= 4900) {
            return "5 GHz";
        }

        if (frequency > 0) {
            return "2.4 GHz";
        }

        return "";
    }
}
