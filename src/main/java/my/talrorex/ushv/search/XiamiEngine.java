/*
 * Runs a keyword search against a JSON search endpoint for the page in mPageIndex and reports each
 * hit as a SearchResultEntity through publishProgress. doInBackground calls searchResultArray,
 * which builds the URL from the URL-encoded mKeyWord, sends a GET with a desktop browser
 * User-Agent and, on status 200, parses the body as JSON. The total and the derived page count are
 * stored in mAllCount and mAllPage before any entity is published, and each entity carries both. A
 * non-200 status, a zero total or an empty results list publishes nothing.
 */
package my.talrorex.ushv.search;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import my.talrorex.ushv.entity.SearchResultEntity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiamiEngine extends SearchTask {

	/**
	 * Filled from the response's "total" field; keeps its old value when the request fails or the
	 * status is not 200.
	 */
	public int mAllCount;
	/**
	 * Set only when the total is at least 1 and the results array is non-empty.
	 */
	public int mAllPage;
		
	private ArrayList<String> lyricUrlArray = new ArrayList<String>();
	public ArrayList<String> downloadUrlArray = new ArrayList<String>();
	public ArrayList<SearchResultEntity> searchResultArray =new ArrayList<SearchResultEntity>();
	private int numPerPage = 8;
	private String mChartURL = "";
	
	public XiamiEngine(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Makes a blocking HTTP request; a JSON or I/O error ends the search quietly, and entities
	 * already published stay published.
	 */
	private void searchResultArray() {
		try {
			String searchUrl = "";
			searchUrl = "http://www.xiami.com/app/nineteen/search/key/"
					+ URLEncoder.encode(mKeyWord, "utf-8")
					+ "/page/"
					+ mPageIndex;
			HttpGet getSearchURL = new HttpGet(searchUrl);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			getSearchURL.setHeader("User-Agent",
					"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.22 (KHTML, like Gecko) Chrome/25.0.1364.172 Safari/537.22");
			BasicHttpContext httpContext = new BasicHttpContext();
			HttpResponse httpResponse = httpClient.execute(getSearchURL,
					httpContext);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				String resultStr = "";
				resultStr = EntityUtils.toString(httpResponse.getEntity(),
						"utf-8");

				JSONObject resultJson = new JSONObject(resultStr);

				// getInt throws JSONException when "total" is missing, which ends the search
				// before anything is published.
				mAllCount = resultJson.getInt("total");
				JSONArray resultArray;
				if (mAllCount < 1)
					return;
				resultArray = resultJson.getJSONArray("results");
				if (resultArray.length() <= 0)
					return;
				// Rounds up: a total of 17 at 8 per page gives 3.
				mAllPage = (mAllCount + numPerPage - 1) / numPerPage;
				for (int i = 0; i < resultArray.length(); i++) {
										
					JSONObject songJson = resultArray.getJSONObject(i);
					
					SearchResultEntity resultEnity = new SearchResultEntity();
					resultEnity.setEngine("Xiami");
					resultEnity.setMaxResultCcound(mAllCount);
					resultEnity.setMaxpageCount(mAllPage);
					resultEnity.setStatus(null);
					
					// Names are decoded as form-encoded text, so a '+' becomes a space before
					// trimming.
					String songName = URLDecoder.decode(songJson.getString("song_name"),"utf-8");
					resultEnity.setSongname(songName.trim());
					
					String singerName = URLDecoder.decode(songJson.getString("artist_name"), "utf-8");
					resultEnity.setSinger(singerName.trim());
					
					String albumName = URLDecoder.decode(songJson.getString("album_name"), "utf-8");
					resultEnity.setAlbum(albumName.trim());
					
					String songID = songJson.getString("song_id");
					resultEnity.setSongid_xiami(songID);
					
					// The song id is appended to the playlist path, so id 123 gives
					// .../song/playlist/id/123.
					String downloadURL = new StringBuilder("http://www.xiami.com/song/playlist/id/").append(songID).toString();
					resultEnity.setDownloadUrlTmp(downloadURL.trim());
					
					resultEnity.setSize("");
					resultEnity.setRate("");
					// Each entity is published as soon as it is built, so listeners receive
					// results one at a time.
					publishProgress(resultEnity);
				}
			}
		} catch (JSONException | IOException e) {
			// search failures are ignored; the task still reports completion
		}
	}
	
	
	@Override
	protected Integer doInBackground(String... params) {
			searchResultArray();
		// Returns 1 whether or not anything was found.
		return 1;
	}
	
	
	public void setChartURL(String strChartURL){
		mChartURL = strChartURL;
	}
	
	
	
}
