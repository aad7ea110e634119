// Stand-in for the phone's saved Wi-Fi networks, as a Robolectric shadow of WifiManager: on the phone the configured
// networks and /data/misc/wifi/wpa_supplicant.conf are the same networks, while Robolectric 4.18.1's own shadow keeps
// only those added to it. getConfiguredNetworks reads the network={...} blocks of the device stand-in's file when
// asked, each with its ssid. All else is Robolectric's ShadowWifiManager. Listed under "shadows" in
// robolectric.properties.
package com.teltario.device;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(WifiManager.class)
public class ShadowWifiManagerStandIn extends ShadowWifiManager {

    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> networks = new ArrayList<>();
        File conf = new File(DeviceFolders.root(), "data/misc/wifi/wpa_supplicant.conf");
        try {
            WifiConfiguration network = null;
            for (String line : Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("network=")) {
                    network = new WifiConfiguration();
                    network.networkId = networks.size();
                } else if (network != null && line.startsWith("ssid=")) {
                    network.SSID = line.substring("ssid=".length());
                } else if (network != null && line.equals("}")) {
                    networks.add(network);
                    network = null;
                }
            }
        } catch (IOException e) {
            // no file: no saved networks
        }
        return networks;
    }
}
