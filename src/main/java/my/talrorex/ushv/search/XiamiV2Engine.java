/*
 * Scrapes an HTML song-search page, or a chart page once one is set, and publishes each parsed row
 * as a SearchResultEntity through publishProgress. doInBackground picks the path. Without a chart
 * URL it fills the search template with the encoded keyword and page index, fetches the page as
 * UTF-8 and parses it with getResultListBySong. With a chart URL it fetches that page as GBK and
 * parses it with searchResultArray_Chart. Parsing is marker-based text extraction through
 * Helper.between, so a change in page markup changes what is found. The parsers write mAllCount
 * and mAllPage, and each entity copies them.
 */
package my.talrorex.ushv.search;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.SearchResultEntity;

public class XiamiV2Engine extends SearchTask {

	public String homeUrl = "http://music.baidu.com/";
	/**
	 * "^" is replaced with the page index and "*" with the encoded keyword; keyword "a b" on page
	 * 2 gives .../page/2?key=a+b. URLEncoder escapes both placeholder characters, so the keyword
	 * cannot add a placeholder.
	 */
	private String mSearchSongNameURL = "http://www.xiami.com/search/song/page/^?key=*";
	
	public int mAllCount;
	public int mAllPage;
	private ArrayList<String> lyricUrlArray = new ArrayList<String>();
	public ArrayList<String> downloadUrlArray = new ArrayList<String>();
	public ArrayList<SearchResultEntity> searchResultArray =new ArrayList<SearchResultEntity>();
	/**
	 * Used for page rounding by getResultListBySinger; getResultListBySong divides by a literal 20
	 * instead.
	 */
	private int numPerPage = 20;
	private String mChartURL = "";
	
	public XiamiV2Engine(Listener listener) {
		mListener = listener;
	}
	
	
	
	/**
	 * Returns false when the song-name cell marker is absent or no count is found. Returns true
	 * once the row loop has run, even if every row was skipped.
	 */
	private boolean getResultListBySong(String paramString) {                     
	        int index=paramString.indexOf("<td class=\"song_name\">");
	        if (index<0)
	            return false;
	        else
	        {
	            // Reset so that a page without the count marker gives false instead of reusing the
	            // previous count.
	            mAllCount=0;
	            List<String> lstAllCount = Helper.between(paramString, "\ufffd\u04b5\ufffd\u053c<b>", "</b>");
	            if (lstAllCount.size() > 0) {
	                // parseInt needs the captured text to be plain digits; anything else throws
	                // NumberFormatException.
	                mAllCount = Integer.parseInt(lstAllCount.get(0));
	                // Rounds up: a count of 45 leaves remainder 5, so 45 / 20 + 1 gives 3 pages.
	                int remainder= mAllCount % 20;
	                if (remainder==0) mAllPage=mAllCount / 20; else mAllPage=mAllCount / 20 + 1;
	            }
	            if(mAllCount!=0){
	            	SearchResultEntity resultEnity = null;
	                String SongName = null;

	                List<String> chunks = Helper.between(paramString, "<tr class", "</tr>");
	                for (String chunk : chunks) {
	                    if(chunk.indexOf("DISABLED=\"disable\"") > 0) continue;
	                    
	                    // The id is found in two steps: first the checked input cell, then the
	                    // value attribute inside it.
	                    List<String> songIDTmp=Helper.between(chunk, "<input checked=\"", "</td>");
	                    if (songIDTmp.size()==0) continue;
	                    
	                    String SongIDsTmp=songIDTmp.get(0);
	                    List<String> songIDs=Helper.between(SongIDsTmp, "value=\"", "\"");
	                    if (songIDs.size()==0) continue;
	                    
	                    String SongID=songIDs.get(0);

	                    List<String> titlesTmp = Helper.between(chunk, "<td class=\"song_name\">", "</td>");
	                    if(titlesTmp.size() == 0) continue;
	                    
	                    String SongNameTmp=titlesTmp.get(0);
	                    // Only the title is taken here; entities from this path get no singer or
	                    // album.
	                    List<String> titles = Helper.between(SongNameTmp, "title=\"", "\">");
	                    if(titles.size() == 0)
		            		continue;
	                    
	                    SongName = titles.get(0);
	                    
	                    resultEnity = new SearchResultEntity();
	            		resultEnity.setEngine("Xiami");
	            		resultEnity.setMaxResultCcound(mAllCount);
	            		resultEnity.setMaxpageCount(mAllPage);
	            		resultEnity.setStatus(null);
	            		resultEnity.setSongname(SongName);
	            		
	            		// The id goes in as an encoded query parameter, so id 123 gives
	            		// .../app/android/song?id=123.
	            		Uri.Builder builder = Uri.parse("http://www.xiami.com/app/android/song").buildUpon();
        				builder.appendQueryParameter("id", SongID);
	            		resultEnity.setDownloadUrlTmp(builder.toString());
	            		resultEnity.setSize("");
	            		resultEnity.setRate("");
	            		
	            		publishProgress(resultEnity);
	                	
	                }
	                return true;
	            }
	        }
	        return false;
		   
		}
	
	/**
	 * Returns false only when the count is zero. Rows without a title or a window.open target are
	 * skipped. The singer comes from the keyword, not from the page.
	 */
	private boolean getResultListBySinger(String paramString) {
		mAllCount=0;
		List<String> lstAllCount = Helper.between(paramString, "<span class=\"ccolor1 bold\">", "</span>");
		if (lstAllCount.size() > 0) {
			mAllCount = Integer.parseInt(lstAllCount.get(0));
			int remainder= mAllCount % numPerPage;
			if (remainder==0) mAllPage=mAllCount / numPerPage; else mAllPage=mAllCount / numPerPage + 1;
		}
		if(mAllCount==0)
			return false;

		List<String> chunks = Helper.between(paramString, "<tr onmouseover=", "</tr>");
		for (String chunk : chunks) {
			// Unescapes \' so that quoted attribute values match the markers below.
			chunk = chunk.replace("\\'","'");
			List<String> titles = Helper.between(chunk, "title=\"", "\">");
			if(titles.size() == 0)
				continue;

			String SongName = titles.get(0);

			List<String> albums = Helper.between(chunk, "\ufffd\ufffd", "\ufffd\ufffd");
			// Defaults to empty when the row has no album between the marker pair.
			String Album = "";
			if (albums.size() > 0)
				Album = albums.get(0);

			// The keyword with '+' turned back into spaces; e.g. "foo+bar" becomes "foo bar".
			String Singer = mKeyWord.replace("+", " ");

			// The download URL is the first quoted argument of the row's window.open call.
			List<String> downloadURLTmps = Helper.between(chunk,"window.open(\'","\',");
			if(downloadURLTmps.size() == 0)
				continue;

			String tDownloadUrlTmp = downloadURLTmps.get(0);

			SearchResultEntity resultEnity = new SearchResultEntity();
			resultEnity.setEngine("Sogou");
			resultEnity.setMaxResultCcound(mAllCount);
			resultEnity.setMaxpageCount(mAllPage);
			resultEnity.setStatus(null);
			// "&amp;" is removed entirely rather than turned into "&".
			resultEnity.setSongname(SongName.replace("&amp;", "").trim());
			resultEnity.setSinger(Singer.replace("&amp;", "").trim());
			resultEnity.setAlbum(Album.replace("&amp;", "").trim());
			resultEnity.setDownloadUrlTmp(tDownloadUrlTmp.trim());
			resultEnity.setSize("");
			resultEnity.setRate("");
			publishProgress(resultEnity);
		}
		return true;
	}
	
	public void setChartURL(String strChartURL){
		mChartURL = strChartURL;
	}
	
	/**
	 * Returns without fetching if encoding fails. If the fetch throws, htmlCode stays empty, so
	 * getResultListBySong finds no marker and publishes nothing. Its boolean result is ignored.
	 */
	private void searchResultArray() {
		String strKeyWord = null;
		try {
			strKeyWord = URLEncoder.encode(mKeyWord, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if(strKeyWord == null)
			return;
		String strSearchURL = mSearchSongNameURL.replace("*", strKeyWord);
		strSearchURL = strSearchURL.replace("^", Integer.toString(mPageIndex));
		String htmlCode = "";
		try {
			htmlCode = Helper.getURLHtmlContent(strSearchURL, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		getResultListBySong(htmlCode);
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		// Chart parsing runs once setChartURL has stored a URL; otherwise the keyword search runs.
		if (mChartURL == ""){
			searchResultArray();
		}else{			
			searchResultArray_Chart(mChartURL);
		}
		return 1;
	}
	
	/**
	 * Does not set mAllCount or mAllPage, so entities carry whatever values those fields already
	 * hold. If the fetch fails, nothing is published.
	 */
	private void searchResultArray_Chart(String strChartURL){
		String htmlCode = "";
		try{
			htmlCode = Helper.getURLHtmlContent(strChartURL, "GBK");
		}catch (Exception e) {
			e.printStackTrace();
		}
		if (htmlCode != ""){
			SearchResultEntity resultEnity = null;
			String SongName = null;
			String Singer = "";
			String Album = "";             

			// Each chunk between "<tr" and "</tr>" is one candidate row.
			List<String> chunks = Helper.between(htmlCode, "<tr", "</tr>");
								
			if (chunks != null){
				for (String chunk : chunks) {
					chunk = chunk.replace("\\'","'");
					List<String> titles = Helper.between(chunk, "<a title=\"", "\"");
					if(titles.size() == 0)
						continue;
					
					SongName = titles.get(0);
					
					String tDownloadUrlTmp = "";          
					List<String> singerStrings = Helper.between(chunk, "<a uigs=\"consume=singer_new\"", "</td>");
					// An entity is built only inside this branch, so a row without the singer
					// marker publishes nothing. Album is never filled and stays empty.
					if (singerStrings != null && singerStrings.size() != 0){
						String SingerChunk = singerStrings.get(0);
						List<String> singerS = Helper.between(SingerChunk, "title=\"", "\"");
						if(singerS.size() == 0)
							continue;
						Singer = singerS.get(0);                    

		                List<String> downloadURLTmps = Helper.between(chunk,"window.open(\'","\',");                    
		                if(downloadURLTmps.size() == 0)
		                	continue;

		                tDownloadUrlTmp = downloadURLTmps.get(0);                               
		            	
		            	resultEnity = new SearchResultEntity();
		        		resultEnity.setEngine("Sogou");
		        		resultEnity.setMaxResultCcound(mAllCount);
		        		resultEnity.setMaxpageCount(mAllPage);
		        		resultEnity.setStatus(null);
		        		resultEnity.setSongname(SongName.replace("&amp;", "").trim());
		        		resultEnity.setSinger(Singer.replace("&amp;", "").trim());
		        		resultEnity.setAlbum(Album.replace("&amp;", "").trim());
		        		resultEnity.setDownloadUrlTmp(tDownloadUrlTmp.trim());
		        		resultEnity.setSize("");
		        		resultEnity.setRate("");
		        		publishProgress(resultEnity);	                            
					}
				}
			}
		}
	}
}
