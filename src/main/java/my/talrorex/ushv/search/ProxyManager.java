package my.talrorex.ushv.search;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.ContextApplication;

/**
 * Keeps the HTTP proxies of the setting "proxies" ("host:port" entries separated by commas) and
 * points the app's HTTP requests at one of them through http.proxyHost and http.proxyPort.
 */
public class ProxyManager {
	private static ProxyManager mInstance;

	private int mCurrentIndex = -1;

	public static synchronized ProxyManager sharedInstance() {
		if (mInstance == null) {
			mInstance = new ProxyManager();
		}
		return mInstance;
	}

	/**
	 * Reloads the list and moves to its next entry, wrapping after the last. An empty list
	 * changes nothing.
	 */
	public synchronized void updateProxies() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ContextApplication.getInstance());
		List<String> proxies = new ArrayList<String>();
		for (String proxy : preferences.getString("proxies", "").split(",")) {
			if (proxy.trim().length() > 0) {
				proxies.add(proxy.trim());
			}
		}
		if (proxies.isEmpty()) {
			return;
		}
		mCurrentIndex = (mCurrentIndex + 1) % proxies.size();
		String proxy = proxies.get(mCurrentIndex);
		int colon = proxy.lastIndexOf(':');
		System.setProperty("http.proxyHost", proxy.substring(0, colon));
		System.setProperty("http.proxyPort", proxy.substring(colon + 1));
	}
}
