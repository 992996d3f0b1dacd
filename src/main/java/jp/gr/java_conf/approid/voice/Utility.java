/*
 * Static helpers: reading Wi-Fi state and the phone's IPv4 address from WifiManager, choosing the
 * broadcast target, sleeping, and turning full-width digits and Latin letters into ASCII.
 */
package jp.gr.java_conf.approid.voice;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Utility {

	// WiFi接続しているか否か
	public static boolean isWiFiEnabled( Context context ) {
		
		boolean ret = false;
		// Wi−Fi状況の取得
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ){
			ret = true;
		}
		return ret;
	}

	// IP Addressの取得
	@SuppressWarnings("static-access")
	public static String getWiFiIPAddress( Context context ) {
		
		// Wi−FiのIP アドレス取得
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		String ip = "" + ((ipAddress >> 0) & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) 
						+ "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF);

		return ip;
	}

	// ブロードキャストアドレスの取得
	public static String getBroadcastIPAddress() {
		
		// The system property wifibox.broadcast points the broadcast elsewhere (tests keep it on this machine).
		String ip = System.getProperty("wifibox.broadcast", "255.255.255.255");		//ブロードキャストIP

		return ip;
	}

	// スリープ
	public static final void sleep(int _msec) {
		
		try {
			Thread.sleep(_msec);
			
		} catch (InterruptedException e) {
			// An interrupt only ends the wait early; the caller gets no signal.
			e.printStackTrace();
		}
	}

    // 全角英数字を半角英数字に変換
	public static String zenAlnumToHan(String _source){
		
		StringBuffer sb = new StringBuffer(_source);
		for(int i=0; i<sb.length();i++){
			char c = sb.charAt(i);
			if(c>=0xFF10 && c<=0xFF19){
				// Each range maps by a fixed offset: full-width five, U+FF15, minus (0xFF10 - '0')
				// gives '5'. Characters outside the three ranges are left as they are.
				sb.setCharAt(i, (char)(c - (0xFF10-'0')) );
			}
			else if(c>=0xFF41 && c<=0xFF5A){
				sb.setCharAt(i, (char)(c - (0xFF41-'a')) );
			}
			else if(c>=0xFF21 && c<=0xFF3A){
				sb.setCharAt(i, (char)(c - (0xFF21-'A')) );
			}
		}
		return sb.toString();
	}
}
