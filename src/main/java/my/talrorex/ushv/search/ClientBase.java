/*
 * Bundles helpers for HTTP clients: a browser user-agent string, a 30-second request timeout,
 * numeric error codes, listener interfaces for search and single-result callbacks, a millisecond
 * timer, lenient number parsing and a HEAD probe that checks whether a remote file answers.
 * startTimer records the start and endTimer returns the elapsed milliseconds, so they are meant to
 * be called in that order. resetTimeout copies the 30000 ms default into requestTimeout.
 */
package my.talrorex.ushv.search;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.talrorex.ushv.entity.SearchResultEntity;

import org.apache.http.HttpEntity;

public class ClientBase {
	protected static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7";
	protected static final int REQUEST_TIMEOUT = 30 * 1000;

	// Error collection
	public static int Error_NetBusy = 1;
	public static int Error_NoMore = 2;
	public static int Error_NotFound = 3;

	public interface APICoordinateURLListener {
		void onSuccess(SearchResultEntity searchResultEntity);

		void onFailure(Exception e);
	}

	public interface APISearchListener {
		void onSuccess(List<SearchResultEntity> list, boolean searchFinish);

		void onFailure(int errorCode);

		void onReady();
	}

	protected long requestTimeout;
	/**
	 * Stays 0 until startTimer runs, so an earlier endTimer returns the whole epoch time in
	 * milliseconds.
	 */
	private long requestStartTime = 0;

	protected String requestServer(String method, String url, HttpEntity entity, Map<String, String> headers) {
		return "";
	}

	protected long endTimer() {
		return timestamp() - requestStartTime;
	}

	protected void startTimer() {
		requestStartTime = timestamp();
	}

	protected String getCurrentLanguageCode() {
		Locale current = Locale.getDefault();
		// Returns the three-letter ISO 639-2 code of the default locale, e.g. "eng" for English.
		return current.getISO3Language();
	}

	/**
	 * Any parse failure gives defaultValue: null, "12a" and the overflowing "3000000000" all
	 * return it.
	 */
	protected int parseInt(String num, int defaultValue) {
		try {
			return Integer.parseInt(num);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	protected long parseLong(String num, long defaultValue) {
		try {
			return Long.parseLong(num);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	protected void resetTimeout() {
		requestTimeout = REQUEST_TIMEOUT;
	}

	protected long timestamp() {
		Calendar cal = Calendar.getInstance();
		Date date = new Date();
		cal.setTime(date);
		return cal.getTimeInMillis();
	}

	/**
	 * Reachable means an HTTP 200 answer to a HEAD request sent without a proxy; any other status,
	 * a timeout or a malformed URL (a kind of IOException) yields false.
	 */
	protected boolean isRemoteFileExist(String fileUrl, long urlConnectionTimeout) {
		boolean ifReachable = false;
		try {
			URL url = new URL(fileUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setAllowUserInteraction(true);
			// The timeout applies to connecting and to reads, narrowed to int.
			connection.setConnectTimeout((int) urlConnectionTimeout);
			connection.setReadTimeout((int) urlConnectionTimeout);

			String strDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z").format(new Date());
			connection.setRequestProperty("Date", strDate);// 设定日期
			// HEAD asks only for headers, so no file body is transferred.
			connection.setRequestMethod("HEAD");// 设定请求的方法为"HEAD"，默认为"GET"
			connection.setRequestProperty("Content-Type", "text/html");

			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");

			connection.connect();
			ifReachable = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			ifReachable = false;
		}
		return ifReachable;
	}

}
