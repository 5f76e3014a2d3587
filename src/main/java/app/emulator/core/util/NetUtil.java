/*
 * Derives a dotted three-part prefix from the device's Wi-Fi IPv4 address.
 */
package app.emulator.core.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class NetUtil {
    /** The first three parts of this device's Wi-Fi IPv4 address, such as "192.168.1". */
    public static String getIpPrefix(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The address is stored with its first part in the lowest byte.
        int ip = wifi.getConnectionInfo().getIpAddress();
        // For example ip 0x0101A8C0 gives 192.168.1; each mask keeps the arithmetic shift's sign
        // bits out.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff);
    }
}
