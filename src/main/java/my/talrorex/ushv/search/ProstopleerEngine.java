/*
 * Fetches a track search page for a keyword and page number, pulls the attributes of each track
 * tag into a SearchResultEntity, and both stores it in searchResultArray and publishes it.
 * doInBackground uses the mKeyWord and mPageIndex already set, while SearchByKeyWord sets them
 * itself, runs on the calling thread and returns the list. Page counts assume 20 results per page.
 */
package my.talrorex.ushv.search;

import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.SearchResultEntity;

public class ProstopleerEngine extends SearchTask {

	/**
	 * The * is replaced by the keyword as given and the page number is appended, e.g. keyword
	 * rock, page 3 gives q=rock&target=tracks&page=3.
	 */
	private String mSearchURL = "http://prostopleer.com/search?q=*&target=tracks&page=";
	public int mAllCount; // 总共结果个数
	public int mAllPage; // 总页数
	public ArrayList<String> downloadUrlArray;
	public ArrayList<SearchResultEntity> searchResultArray;

	public ProstopleerEngine(Listener listener) {
		
		this.mListener = listener;
		// The list is only ever added to, so it holds the results of every search run on this
		// instance.
		searchResultArray = new ArrayList<SearchResultEntity>();
	}

	@Override
	protected Integer doInBackground(String... params) {

		searchResultArray();

		return 1;
	}

	private void searchResultArray() {

		String htmlCode = "";
		// 设定搜索的URL
		String strSearchURL = mSearchURL.replace("*", mKeyWord);
		strSearchURL += Integer.toString(mPageIndex);

		// 通过网页URL文件获取Java获取和分析网页内容
		try {
			htmlCode = Helper.getURLHtmlContent(strSearchURL, "utf-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		getResultList(htmlCode);

	}

	public ArrayList<SearchResultEntity> SearchByKeyWord(String _keyword, int nPageNum) {	
		mKeyWord = _keyword;
		mPageIndex = nPageNum;
		
		String strSearchURL = mSearchURL.replace("*", mKeyWord);
		strSearchURL += Integer.toString(mPageIndex);

		String htmlCode = "";
		// 通过网页URL文件获取Java获取和分析网页内容
		try {
			htmlCode = Helper.getURLHtmlContent(strSearchURL, "utf-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		getResultList(htmlCode);
		// Returns the shared list, not a copy, holding this page's tracks after those of earlier
		// calls.
		return searchResultArray;
	}

	// 获取到HTML代码后，获得歌曲信息并遍历，定位网页内想要获取的内容
	private void getResultList(String html) {
		// Reset first so that a page without the count marker publishes nothing.
		mAllCount = 0;
		List<String> lstAllCount = Helper.between(html, "\ufffd\ufffd\ufffd\u0467\u06e7\u0567\u05a7\u07e7\ufffd ", " \ufffd\ufffd\u0467\u06e7\u0767\ufffd\ufffd \ufffd\ufffd\ufffd" );
		if (lstAllCount.size() > 0){
			// The text between the markers must be plain digits; anything else throws
			// NumberFormatException out of the search.
			mAllCount = Integer.parseInt(lstAllCount.get(0));
			// Rounds up at 20 per page: 41 results give 2 full pages plus 1, so 3.
			int remainder = mAllCount % 20 ;
			if ( remainder == 0) {
				mAllPage = mAllCount / 20;
			}else{
				mAllPage = mAllCount / 20 + 1;
			}			
		}
		
		if (mAllCount == 0){
			return;
		}
		
		// Each chunk is the attribute text of one tag, from after file_id=" to the next >.
		List<String> chunks = Helper.between(html, "file_id=\"", ">");
		for (String chunk : chunks) {
			List<String> titles = Helper.between(chunk, "song=\"", "\"");

			if (titles.size() == 0) {
				continue;
			}
			String SongName = titles.get(0); // 获取Song名称

			// 解析过程中除了歌曲名之外的部分有可能会由于网页数据的问题出现错误，容错处理
			// 获取Song的Singer,注意Singer可能不止一个

			List<String> artists = Helper.between(chunk, "singer=\"", "\"");
			if (artists.size() == 0) {
				continue;
			}
			String Singer = artists.get(0);

			// 获取rate
			List<String> rates = Helper.between(chunk, "rate=\"", "\"");
			if (rates.size() == 0) {
				continue;
			}
			String Rate = rates.get(0);

			// 获取size
			List<String> sizes = Helper.between(chunk, "size=\"", "\"");
			if (sizes.size() == 0) {
				continue;
			}
			String SongSize = sizes.get(0);

			// 获取歌曲ID
			List<String> ids = Helper.between(chunk, "link=\"", "\"");
			// The song, singer, rate, size and link attributes are all required, and only the
			// first match of each is used; a tag missing any of them is skipped.
			if (ids.size() == 0) {
				continue;
			}
			String id = ids.get(0);

			SearchResultEntity resultEnity = new SearchResultEntity();
			resultEnity.setEngine("Prostopleer");
			resultEnity.setMaxResultCcound(mAllCount);
			resultEnity.setMaxpageCount(mAllPage);
			resultEnity.setStatus(null);
			
			resultEnity.setSongname(SongName); // 获取Song名称
			resultEnity.setSinger(Singer); // 获取Song的Singer
			resultEnity.setAlbum("");

			// 歌曲ID，用于之后获取下载连接
			resultEnity.setDownloadUrlTmp(id);
			

			resultEnity.setSize(SongSize);
			resultEnity.setRate(Rate);
			// Stored in the list as well as published, so SearchByKeyWord callers see the same
			// entities.
			searchResultArray.add(resultEnity);
			publishProgress(resultEnity);
		}
	}
}
