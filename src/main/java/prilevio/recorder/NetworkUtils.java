/*
 * Reads the phone's Wi-Fi state through the platform services: the network name, whether Wi-Fi is
 * connected, and the IPv4 address split into its four bytes. The name and address calls share
 * wifiInfo, and a null WifiInfo gives an empty name or address 0, which LocalIpAddress prints as
 * 0.0.0.0.
 */
package prilevio.recorder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Datos de la red Wi-Fi del telefono.
 */
public class NetworkUtils {
	private static WifiInfo wifiInfo(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo();
	}

	public static String getWiFiName(Context context) {
		WifiInfo info = wifiInfo(context);
		String ssid = info == null ? null : info.getSSID();
		// An unknown SSID is treated like null and returned as an empty string, so callers only
		// need to test for empty.
		return ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID) ? "" : ssid;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo counts as not connected.
		return wifi != null && wifi.isConnected();
	}

	public static LocalIpAddress getLocalIpAddress(Context context) {
		WifiInfo info = wifiInfo(context);
		return new LocalIpAddress(info == null ? 0 : info.getIpAddress());
	}

	/**
	 * Direccion IPv4 de la Wi-Fi; WifiInfo la da con el primer byte en los bits bajos.
	 */
	public static class LocalIpAddress {
		private final int ip;

		LocalIpAddress(int ip) {
			this.ip = ip;
		}

		private int byteN(int n) {
			// Shifts byte n to the bottom and masks it, which also drops sign bits from the
			// arithmetic shift. For ip 0x0101A8C0, n=0 gives 0xC0 = 192 and n=3 gives 1, so
			// getIpAddress prints 192.168.1.1.
			return (ip >> (8 * n)) & 0xff;
		}

		public String getIpAddress() {
			return byteN(0) + "." + byteN(1) + "." + byteN(2) + "." + byteN(3);
		}

		public int getIpAddress1st() {
			return byteN(0);
		}

		public int getIpAddress2nd() {
			return byteN(1);
		}

		public int getIpAddress3rd() {
			return byteN(2);
		}

		public int getIpAddress4th() {
			return byteN(3);
		}
	}
}
