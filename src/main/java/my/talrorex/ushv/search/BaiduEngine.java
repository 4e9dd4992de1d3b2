/*
 * Runs a song search against a JSON endpoint or, when a chart URL has been set, scrapes a GBK
 * chart page, and hands each parsed song to publishProgress as a SearchResultEntity.
 * doInBackground picks the path from mChartURL, so setChartURL has to be called before the task
 * runs for the chart path to be used. The keyword path fills mAllCount and mAllPage from the
 * response and stamps them on every entity, while the chart path copies whatever those fields
 * already hold. getResultListBySong is a separate parser that reads an HTML result page split at
 * comment markers and also fills downloadUrlArray and lyricUrlArray.
 */
package my.talrorex.ushv.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.SearchResultEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduEngine extends SearchTask {
	public String homeUrl = "http://music.baidu.com/";

	/**
	 * The * after page_no is replaced by the page index and the encoded keyword is appended, so
	 * page 2 ends in page_no=2&query= followed by the keyword; page_size=30 here must agree with
	 * numPerPage.
	 */
	private String mSearchSongNameURL = "http://tingapi.ting.baidu.com/v1/restserver/ting?method=baidu.ting.search.common&format=json&page_size=30&page_no=*&query=";

	private ArrayList<String> lyricUrlArray = new ArrayList<String>();// 临时
	public int mAllCount; // 总共结果个数
	public int mAllPage; // 总页数
	/**
	 * Only getResultListBySong adds to this list; the JSON and chart paths leave it untouched.
	 */
	public ArrayList<String> downloadUrlArray = new ArrayList<String>();
	public ArrayList<SearchResultEntity> searchResultArray = new ArrayList<SearchResultEntity>();

	/**
	 * Used for the page-count arithmetic, so it must match the page_size sent in the request URL.
	 */
	private int numPerPage = 30;// 每页结果个数
	/**
	 * Left empty for a keyword search; setChartURL replaces it with the chart page address.
	 */
	private String mChartURL = "";// 排行榜搜索用

	public BaiduEngine(Listener listener) {
		this.mListener = listener;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// 如果是普通搜索，mChartURL为空
		if (mChartURL == "") {
			searchResultArray();
		}
		// 如果是榜单搜索
		else {
			searchResultArray_Chart(mChartURL);
		}
		// The result is always 1, whether or not any song was found or a request failed.
		return 1;
	}

	private void searchResultArray() {
		// 将关键字改成GB2312编码格式
		String strKeyWord = null;
		try {
			// The keyword is percent-escaped in GB2312; if that charset is unsupported, strKeyWord
			// stays null and the search publishes nothing.
			strKeyWord = URLEncoder.encode(mKeyWord, "GB2312");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (strKeyWord != null) {
			// 设定搜索的URL
			String strSearchURL = mSearchSongNameURL.replace("*", mPageIndex.toString());
			strSearchURL += strKeyWord;

			// 根据URL获取搜索结果json对象
			try {
				String jsonString = "";
				try {
					// A network or HTTP error is printed and leaves jsonString empty, so the parse
					// below is skipped and the search ends with no results and no error signal.
					jsonString = getJsonString(strSearchURL);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (jsonString != "") {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(jsonString);
					} catch (Exception e) {
						// A body that is not a JSON object ends the search quietly.
						return;
					}
					// 获取总条目数
					JSONObject pagesObject = jsonObject.getJSONObject("pages");
					// If the pages or song_list key is absent, getJSONObject or getJSONArray
					// throws JSONException, which the outer catch swallows, ending the search with
					// nothing published.
					if (pagesObject != null) {
						mAllCount = pagesObject.getInt("total");
					}
					// 获取歌曲列表数组
					JSONArray jsonArray = jsonObject.getJSONArray("song_list");
					// An empty song_list publishes nothing and leaves mAllPage at its previous
					// value.
					if (jsonArray != null && jsonArray.length() > 0) {
						// Rounds up, so 95 results at 30 per page give 4.
						mAllPage = (mAllCount + numPerPage - 1) / numPerPage;
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject songObject = jsonArray.getJSONObject(index);
							SearchResultEntity resultEnity = new SearchResultEntity();
							resultEnity.setEngine("Baidu");
							resultEnity.setMaxResultCcound(mAllCount);
							resultEnity.setMaxpageCount(mAllPage);
							resultEnity.setStatus(null);
							// 具体解析歌名，歌手和专辑
							String songName = URLDecoder.decode(songObject.getString("title"), "utf-8");
							String singerName = URLDecoder.decode(songObject.getString("author"), "utf-8");
							// The album and the lyric link may be missing: the song is kept without them.
							String albumName = URLDecoder.decode(songObject.optString("album_title"), "utf-8");
							// Highlight tags are removed from the title but become spaces in
							// singer and album, and trim then drops the outer ones: an author of
							// <em>Jay</em> becomes " Jay " and then "Jay".
							for (int i = 0; i < 3; i++) {
								songName = songName.replace("<em>", "");
								songName = songName.replace("</em>", "");
								singerName = singerName.replaceAll("<em>", " ");
								singerName = singerName.replaceAll("</em>", " ");
								albumName = albumName.replaceAll("<em>", " ");
								albumName = albumName.replaceAll("</em>", " ");
							}

							resultEnity.setSongname(songName.trim()); // 获取Song名称
							resultEnity.setSinger(singerName.trim()); // 获取Song的Singer
							resultEnity.setAlbum(albumName.trim()); // 获取Song的Album名称
							// 获取歌曲ID，真实下载链接之后再获取
							String url = URLDecoder.decode(songObject.getString("song_id"), "utf-8");
							resultEnity.setDownloadUrlTmp(url);
							// 获取歌词链接
							String lrcUrl = URLDecoder.decode(songObject.optString("lrclink"), "utf-8");
							resultEnity.setLyricUrlTmp(lrcUrl);
							// The search response is not read for size or bit rate, so both are
							// left empty.
							resultEnity.setSize("");
							resultEnity.setRate("");
							// Each song is published as soon as it is parsed rather than after the
							// whole list.
							publishProgress(resultEnity);
						}
					}
				}
			} catch (JSONException e) {
			} catch (IOException e) {
			}
		}
	}

	/*
	 * 获取json串
	 */
	protected String getJsonString(String urlPath) throws Exception {
		URL url = new URL(urlPath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.connect();
		InputStream inputStream = connection.getInputStream();
		Reader reader = new InputStreamReader(inputStream, "UTF-8");
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[4096];
		// The body is decoded as UTF-8 in 4096-character chunks; a read error mid-stream is
		// swallowed, so the text read so far is returned, while errors from connecting or opening
		// the input stream propagate to the caller.
		try {
			int len;
			while ((len = bufferedReader.read(buf)) != -1) {
				String strtmp = String.valueOf(buf, 0, len);
				sb.append(strtmp);
			}
		} catch (Exception e) {
		}
		reader.close();
		connection.disconnect();
		return sb.toString();
	}

	/**
	 * Splits an HTML page at <!--m--> markers and publishes one entity per chunk; it returns false
	 * when the fixed marker text tested below is present or when any substring step throws, and
	 * true once every chunk is published.
	 */
	private boolean getResultListBySong(String html) {

		int start = html.indexOf("<!--m-->");
		if (html.indexOf("\u00fb\ufffd\ufffd\ufffd\u04b5\ufffd") != -1) {
			return false;
		}

		// Skips the 8 characters of the <!--m--> marker itself.
		start += 8;

		try {
			// 17 is the length of <!--resultbarnum:, so the text after it up to --> is the total,
			// with thousands separators removed: "1,234" becomes 1234.
			String strresultbarnum = html.substring(html.indexOf("<!--resultbarnum:") + 17);
			mAllCount = Integer.valueOf(strresultbarnum.substring(0, strresultbarnum.indexOf("-->")).trim().replace(",", ""));
			mAllPage = mAllCount / numPerPage;
			// Rounds up: 1234 results at 30 per page are 41 full pages plus 4 left over, giving
			// 42.
			if (mAllCount % 30 == 0) {
				mAllPage = mAllCount / numPerPage;
			} else {
				mAllPage = (mAllCount / numPerPage) + 1;
			}

			String[] chunks = html.substring(start).split("<!--m-->");

			for (int nIndex = 0; nIndex < chunks.length; nIndex++) {
				SearchResultEntity resultEnity = new SearchResultEntity();
				resultEnity.setEngine("Sogou");
				resultEnity.setMaxResultCcound(mAllCount);
				resultEnity.setMaxpageCount(mAllPage);
				resultEnity.setStatus(null);

				// 16 is the length of action="listen">, so strContent starts at the song title.
				int index = chunks[nIndex].indexOf("action=\"listen\">");
				String strContent = chunks[nIndex].substring(index + 16);

				// 分析字符串，提取出歌名，歌手和专辑信息（过程似乎有点瑕疵，一些其他信息可能被带入，容错）
				strContent = strContent.replace("\\'", "'");
				String strSongName = strContent.substring(0, strContent.indexOf("</a>")).replace("<font style=\"color:red;text-decoration:underline;\">", "")
						.replace("</font>", "");
				resultEnity.setSongname(strSongName.replace("&amp;", "").trim());

				String strSinger1 = strContent.substring(strContent.indexOf("showSinger=t"));
				String strSinger2 = strSinger1.substring(strSinger1.indexOf(">") + 1);
				String strSinger = strSinger2.substring(0, strSinger2.indexOf("</a>")).replace("<font style=\"color:red;text-decoration:underline;\">", "")
						.replace("</font>", "");
				resultEnity.setSinger(strSinger.replace("&amp;", "").trim());
				String album1 = strSinger2.substring(strSinger2.indexOf("<a") + 1);
				String album2 = album1.substring(album1.indexOf(">") + 1);
				String album = album2.substring(0, album2.indexOf("</a>")).replace("<font style=\"color:red;text-decoration:underline;\">", "").replace("</font>", "");
				resultEnity.setAlbum(album.replace("&amp;", "").trim());
				// 得到下载链接
				String strdownloadUrl1 = album2.substring(album2.indexOf("down.so"));
				// The link runs from down.so up to two characters before the first comma that
				// follows it.
				String strdownloadUrl = strdownloadUrl1.substring(0, strdownloadUrl1.indexOf(",") - 2);
				resultEnity.setDownloadUrlTmp(homeUrl + strdownloadUrl.trim());
				downloadUrlArray.add(strdownloadUrl);
				// 得到歌词链接
				int nLyricStart = strdownloadUrl1.indexOf("lyric.so");
				// When lyric.so does not appear after the position index 0, the song gets an empty
				// lyric link and the size is read straight from the download text.
				if (nLyricStart <= 0) {
					resultEnity.setLyricUrlTmp("");
					lyricUrlArray.add("");
					String strSize1 = strdownloadUrl1.substring(strdownloadUrl1.indexOf("nowrap") + 7);
					// Size text runs from 7 characters after nowrap up to and including the first
					// M, e.g. "3.2M".
					String strSize = strSize1.substring(0, strSize1.indexOf("M") + 1);
					resultEnity.setSize(strSize);
				} else {
					strdownloadUrl1 = strdownloadUrl1.substring(nLyricStart);
					String lyricUrl = strdownloadUrl1.substring(0, strdownloadUrl1.indexOf("\""));
					resultEnity.setLyricUrlTmp(homeUrl + lyricUrl);
					lyricUrlArray.add(lyricUrl);
					String strSize1 = strdownloadUrl1.substring(strdownloadUrl1.indexOf("nowrap") + 7);
					String strSize = strSize1.substring(0, strSize1.indexOf("M") + 1);
					resultEnity.setSize(strSize);

				}
				publishProgress(resultEnity);
			}
			lyricUrlArray.add("");
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * 设置搜索榜单的URL
	 * 
	 * @param strChartURL
	 */
	public void setChartURL(String strChartURL) {
		this.mChartURL = strChartURL;
	}

	/**
	 * 搜索指定URL的榜单
	 * 
	 * @param strChartURL
	 */
	private void searchResultArray_Chart(String strChartURL) {
		// 通过网页URL文件获取Java获取和分析网页内容
		String htmlCode = "";
		try {
			// The chart page is read as GBK; a fetch failure leaves htmlCode empty and nothing is
			// published.
			htmlCode = Helper.getURLHtmlContent(strChartURL, "GBK");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (htmlCode != "") {
			// Each table row is parsed on its own, and a row lacking a title link, a singer cell,
			// a singer title or a window.open link is skipped, which drops header and filler rows.
			List<String> chunks = Helper.between(htmlCode, "<tr", "</tr>");
			for (String chunk : chunks) {
				chunk = chunk.replace("\\'", "'");
				List<String> titles = Helper.between(chunk, "<a title=\"", "\"");

				if (titles.size() == 0) {
					continue;
				}
				String SongName = titles.get(0); // 获取Song名称

				String Album = "";

				// 解析过程中除了歌曲名之外的部分有可能会由于网页数据的问题出现错误，容错处理
				// 获取Song的Singer,注意Singer可能不止一个

				List<String> singerStrings = Helper.between(chunk, "<a uigs=\"consume=singer_new\"", "</td>");
				if (singerStrings == null || singerStrings.size() == 0) {
					continue;
				}
				String SingerChunk = singerStrings.get(0);
				List<String> singerS = Helper.between(SingerChunk, "title=\"", "\"");
				if (singerS.size() == 0) {
					continue;
				}
				String Singer = singerS.get(0);

				// 获取歌曲下载连接
				List<String> downloadURLTmps = Helper.between(chunk, "window.open('", "',");
				if (downloadURLTmps.size() == 0) {
					continue;
				}
				String tDownloadUrlTmp = downloadURLTmps.get(0);

				SearchResultEntity resultEnity = new SearchResultEntity();
				// Chart entities carry no album and reuse mAllCount and mAllPage as they stand,
				// since this path never sets them.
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
