/*
 * Keeps a static registry of per-URL download state and provides static routines that fetch songs,
 * lyrics and album art to local files. download checks that the target stays under
 * Helper.SDDOWNPATH, registers or resets a DownloadInfo for the URL, and hands the transfer to a
 * MultiThreadGetFile thread. Other callers change the pause, delete and thread-count fields of the
 * same entries, found by URL. The lyric and album routines fetch a search page through
 * Helper.getURLHtmlContent, cut out the first match with Helper.between, and then either download
 * the linked file or write the extracted text. Most failures come back as false, -1 or an empty
 * string.
 */
package my.talrorex.ushv.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.Utils.Helper;

public class DownloadHelper {

	/**
	 * Thread count given to every transfer and to every new DownloadInfo. A repeated URL is reset
	 * to 1 in download, which matches this value.
	 */
	private static int threadNum = 1;
	// 已经下载过的URL及其线程信息列表
	private static ArrayList<DownloadInfo> mListDownLoadInfo = new ArrayList<DownloadInfo>();

	/**
	 * Status strings that DownloadProcess writes onto the SearchResultEntity when a download fails
	 * or completes.
	 */
	public static String Error = "Error";
	public static String Completed = "Completed";

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
	 * separator is appended so that a sibling with a longer name does not count: for base
	 * "/a/down", the target "/a/downloads/x" fails the prefix "/a/down/", while "/a/down/x"
	 * passes. If either path cannot be resolved, the target counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Null or empty paths are ignored. mkdirs also creates missing parents, and its result is not
	 * checked, so a failure only shows up when the file is opened later.
	 */
	private static void createDir(String dirPath) {
		if (dirPath == null || "".equals(dirPath))
			return;

		File path = new File(dirPath);
		if (!path.exists() && !path.isDirectory()) {
			path.mkdirs();
		}
	}

	// 把该URL的当前线程数-1
	public static int reduceThreadNum(String url) {
		// Returns the count left after the decrement, or -1 when the URL is not registered. There
		// is no lower bound, so extra calls drive the count below zero.
		int nIndex = getBeenDownloadedIndex(url);
		if (nIndex < 0) {
			return -1;
		}
		DownloadInfo downInfo = mListDownLoadInfo.get(nIndex);
		downInfo.mCurrentThreadNum = downInfo.mCurrentThreadNum - 1;
		return mListDownLoadInfo.get(nIndex).mCurrentThreadNum;
	}

	/**
	 * Returns the shared entry itself, so changes made through it are seen by every later lookup
	 * of the same URL.
	 */
	public static DownloadInfo getDownloadInfo(String url) {
		int downIndex = getBeenDownloadedIndex(url);
		if (downIndex < 0)
			return null;

		return mListDownLoadInfo.get(downIndex);
	}

	/**
	 * Linear scan that returns the first entry with an equal URL. A null url makes equals throw,
	 * and the catch turns that into -1.
	 */
	public static int getBeenDownloadedIndex(String url) {
		try {
			for (int i = 0; i < mListDownLoadInfo.size(); i++) {
				if (url.equals(mListDownLoadInfo.get(i).mDownloadURL)) {
					return i;
				}
			}
			return -1;
		} catch (Exception ex) {
			return -1;
		}
	}

	// 设置正在下载的文件暂停
	public static Boolean pauseDownload(String url) {
		// Only sets the flag. It is cleared again when download is called for the same URL.
		int downIndex = getBeenDownloadedIndex(url);
		if (downIndex < 0)
			return false;

		mListDownLoadInfo.get(downIndex).mIsPause = true;
		return true;
	}

	/**
	 * Marks the entry but keeps it in the list, unlike removeDownload.
	 */
	public static Boolean deleteDownLoad(String url) {
		int downIndex = getBeenDownloadedIndex(url);
		if (downIndex < 0)
			return false;

		mListDownLoadInfo.get(downIndex).mIsDelete = true;
		return true;
	}

	/**
	 * Drops the entry entirely. After that, lookups return -1 and isUIPause reports true for this
	 * URL.
	 */
	public static Boolean removeDownload(String url) {
		int downIndex = getBeenDownloadedIndex(url);
		if (downIndex < 0)
			return false;

		mListDownLoadInfo.remove(downIndex);
		return true;

	}

	// 判断是否UI页面已经点击暂停了
	public static Boolean isUIPause(String url) {
		// An unregistered URL reports paused (true), so code polling this sees a removed download
		// as stopped.
		int downIndex = getBeenDownloadedIndex(url);
		if (downIndex < 0)
			return true;

		return mListDownLoadInfo.get(downIndex).mIsPause;
	}

	// 多线程下载MP3到歌手目录
	public static int download(DownloadProcess dlProcess, String theURL,
			String pathSinger, String fileName) {
		// Both the singer folder and the file are checked against the base folder before anything
		// is registered. For example, pathSinger "../x" resolves outside the base, so the method
		// returns -1 with no entry added and no thread started.
		File baseDir = new File(Helper.SDDOWNPATH);
		File singerDir = new File(Helper.SDDOWNPATH + pathSinger);
		File targetFile = new File(Helper.SDDOWNPATH + pathSinger + "/",
				fileName + ".mp3");
		if (!isInsideDir(baseDir, singerDir)
				|| !isInsideDir(baseDir, targetFile)) {
			return -1;
		}

		// 判断是否已经下载过
		int nIndex = getBeenDownloadedIndex(theURL);
		// A new URL gets a fresh entry that is not paused. A repeated URL keeps its entry but is
		// unpaused and set back to one thread.
		if (nIndex < 0) {
			mListDownLoadInfo.add(new DownloadInfo(theURL, false, threadNum, 0));
		} else if (mListDownLoadInfo.size() > nIndex) {
			mListDownLoadInfo.get(nIndex).mCurrentThreadNum = 1;
			mListDownLoadInfo.get(nIndex).mIsPause = false;
		}

		createDir(Helper.SDDOWNPATH + pathSinger);

		File file = new File(Helper.SDDOWNPATH + pathSinger + "/", fileName
				+ ".mp3");
		// Any old file is removed first, so the transfer writes into an empty file.
		if (file.exists()) {
			file.delete();
		}
		// Returns 1 as soon as the thread starts, not when the file is complete.
		Thread threadGetFile = new MultiThreadGetFile(dlProcess, theURL,
				threadNum, Helper.SDDOWNPATH + pathSinger + "/", fileName
						+ ".mp3");
		threadGetFile.start();

		return 1;
	}

	/**
	 * Single-stream copy that reports progress through dlProcess. It returns false on a malformed
	 * URL, without setting the error flag, and on I/O errors, where the error flag is set.
	 */
	public static boolean httpDownload(DownloadProcess dlProcess, String httpUrl,
			String saveFile) {
		// 下载网络文件
		int bytesum = 0;
		int byteread = 0;

		URL url;
		try {
			url = new URL(httpUrl);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return false;
		}

		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			URLConnection conn = url.openConnection();
			// Without a Content-Length header the length is -1, which makes setTotalSize fall
			// back to the size from the search result.
			long urlFileLength = conn.getContentLength();
			dlProcess.setTotalSize(urlFileLength);
			inStream = conn.getInputStream();
			fs = new FileOutputStream(saveFile);

			// Reads 4 KiB at a time. The running total is reported before each chunk is written.
			byte[] buffer = new byte[1024 * 4];
			while ((byteread = inStream.read(buffer)) != -1) {
				bytesum += byteread;
				dlProcess.setDownloadedSize(bytesum);
				fs.write(buffer, 0, byteread);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			dlProcess.setmIsError(true);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			dlProcess.setmIsError(true);
			return false;
		} finally {
			// These run on every path, including the early returns in the catch blocks.
			Helper.close(inStream);
			Helper.close(fs);
		}

		return true;
	}

	/**
	 * Returns the text of the first lyric box on the search page, or "" when the fetch fails or no
	 * box is found.
	 */
	public static String getLyricTxt(String songName, String singer) {
		String LyricBaseURL = "http://mp3.sogou.com/lyric.so?query=";
		try {
			// If the charset is not supported, the raw names are used unencoded.
			songName = URLEncoder.encode(songName, "GB2312");
			singer = URLEncoder.encode(singer, "GB2312");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String strLyricURL = LyricBaseURL + songName + "+" + singer;
		strLyricURL = strLyricURL.replaceAll(" ", "+");

		String pageHtml;
		try {
			pageHtml = Helper.getURLHtmlContent(strLyricURL, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		List<String> strLayrics = Helper.between(pageHtml,
				"<div class=\"lyrbox\">", "</div>");
		if (strLayrics.size() == 0) {
			return "";
		}

		String strLayric = strLayrics.get(0);
		// Turns HTML line breaks into CRLF, so the result reads as plain text lines.
		strLayric = strLayric.replaceAll("<br>", "\r\n");
		return strLayric;
	}

	// 百度音乐下载歌词
	public static Boolean downLyricFile_Baidu(String LyricFileName,
			String songName, String singer) {
		// Searches for the song, takes the first lyric-download path from the page, appends it to
		// the site root and saves that file to LyricFileName. It returns false for a null or empty
		// song name, a failed page fetch, no link, or an I/O error. A null singer becomes an empty
		// string, so the query ends in "+".
		String LyricBaseURL = "http://music.baidu.com/search/lrc?key=";
		String LyricFileURL = "http://music.baidu.com/";
		if (songName == null || songName.isEmpty()) {
			return false;
		}

		try {
			songName = URLEncoder.encode(songName, "UTF-8");
			if (singer != null && songName != "") {
				singer = URLEncoder.encode(singer, "UTF-8");
			} else {
				singer = "";
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String strLyricURL = LyricBaseURL + songName + "+" + singer;
		strLyricURL = strLyricURL.replaceAll(" ", "+");

		String pageHtml;
		try {
			pageHtml = Helper.getURLHtmlContent(strLyricURL, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Only the first link is used, even when the page lists several.
		List<String> strLayrics = Helper.between(pageHtml,
				"down-lrc-btn { 'href':'", "' }");
		if (strLayrics.size() > 0) {
			String strLayricURLTmp = strLayrics.get(0);
			String fileRemoteURL = LyricFileURL + strLayricURLTmp;
			InputStream inStream = null;
			FileOutputStream fs = null;
			try {
				URL url = new URL(fileRemoteURL);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(Helper.CONNECT_TIMEOUT);
				conn.setReadTimeout(Helper.READ_TIMEOUT);
				conn.setRequestProperty("User-Agent", Helper.USER_AGENT);

				inStream = conn.getInputStream();
				fs = new FileOutputStream(LyricFileName);

				byte[] buffer = new byte[1024];
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				Helper.close(inStream);
				Helper.close(fs);
			}
		} else {
			return false;
		}

		return true;
	}

	// 搜狗音乐下载歌词
	public static Boolean downLyricFile_Sogou(String LyricFileName,
			String songName, String singer) {
		// Prefers the site's download link. Without one, it falls back to the lyric box text,
		// which is saved as UTF-8 with CRLF line breaks.
		String LyricBaseURL = "http://mp3.sogou.com/lyric.so?query=";
		String LyricFileURL = "http://mp3.sogou.com/downlrc.jsp?";
		if (songName == null || songName.isEmpty()) {
			return false;
		}

		try {
			songName = URLEncoder.encode(songName, "GB2312");
			if (singer != null && songName != "") {
				singer = URLEncoder.encode(singer, "GB2312");
			} else {
				singer = "";
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String strLyricURL = LyricBaseURL + songName + "+" + singer;
		strLyricURL = strLyricURL.replaceAll(" ", "+");

		String pageHtml;
		try {
			pageHtml = Helper.getURLHtmlContent(strLyricURL, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		List<String> strLayrics = Helper.between(pageHtml,
				"<a href=\"downlrc.jsp?", " uigs=\"lyric_down\"");
		if (strLayrics.size() == 0) {
			// 找不到下载链接时，再从(<div class="lyrbox">)中读取歌词
			strLayrics = Helper.between(pageHtml, "<div class=\"lyrbox\">",
					"</div>");
			if (strLayrics.size() == 0) {
				return false;
			}
			String strLayric = strLayrics.get(0);
			strLayric = strLayric.replaceAll("<br>", "\r\n");
			File file = new File(LyricFileName);
			// An existing file is left untouched. A write error returns false.
			if (!file.exists()) {
				FileOutputStream out = null;
				try {
					file.createNewFile(); // 创建新文件
					out = new FileOutputStream(file, true); // 如果追加方式用true
					out.write(strLayric.getBytes("utf-8"));// 注意需要转换对应的字符集
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					Helper.close(out);
				}
			}
		} else {
			// This branch overwrites LyricFileName, while the fallback branch leaves an existing
			// file alone.
			String strLayricURLTmp = strLayrics.get(0);
			String fileRemoteURL = LyricFileURL + strLayricURLTmp;

			InputStream inStream = null;
			FileOutputStream fs = null;
			try {
				URL url = new URL(fileRemoteURL);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(Helper.CONNECT_TIMEOUT);
				conn.setReadTimeout(Helper.READ_TIMEOUT);
				conn.setRequestProperty("User-Agent", Helper.USER_AGENT);

				inStream = conn.getInputStream();
				fs = new FileOutputStream(LyricFileName);

				byte[] buffer = new byte[1024];
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				Helper.close(inStream);
				Helper.close(fs);
			}
		}

		return true;
	}

	public static Boolean downloadAlbumImg(String imgFilePath, String album,
			String singer) {
		// The album image folder is created before the null check, so it exists even when the call
		// returns false.
		createDir(Helper.SDDOWNALBUMIMGPATH);
		String AlbumImgBaseURL = "http://mp3.sogou.com/album.so?query=";
		if (album == null || singer == null) {
			return false;
		}

		try {
			album = URLEncoder.encode(album, "GB2312");
			singer = URLEncoder.encode(singer, "GB2312");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String strAlbumURL = AlbumImgBaseURL + album + "+" + singer;
		strAlbumURL = strAlbumURL.replace(" ", "+");

		String pageHtml;
		try {
			pageHtml = Helper.getURLHtmlContent(strAlbumURL, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		List<String> strAlbums = Helper.between(pageHtml, "<img title=\"",
				"width=\"");
		if (strAlbums.size() <= 0) {
			return false;
		}

		String firstAlbum = strAlbums.get(0);
		List<String> strImageURLs = Helper.between(firstAlbum, "src=\"", "\"");
		if (strImageURLs.size() <= 0) {
			return false;
		}
		String AlbumImageURL = strImageURLs.get(0);
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			URL url = new URL(AlbumImageURL);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(Helper.CONNECT_TIMEOUT);
			conn.setReadTimeout(Helper.READ_TIMEOUT);
			conn.setRequestProperty("User-Agent", Helper.USER_AGENT);

			inStream = conn.getInputStream();
			fs = new FileOutputStream(imgFilePath);

			byte[] buffer = new byte[1024];
			int byteread = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Helper.close(inStream);
			Helper.close(fs);
		}
		return true;
	}

	/**
	 * Both wrappers delegate to the plain download below, with no parsing step.
	 */
	public static Boolean downloadAlbumImg_xiami(String AlbumImageURL,
			String imgFilePath) {
		return download(AlbumImageURL, imgFilePath);
	}

	public static Boolean downloadLRC_xiami(String LrcUrl, String lrcFilePath) {
		return download(LrcUrl, lrcFilePath);
	}

	// 普通下载URL到本地
	public static Boolean download(String strURL, String strLocaFileName) {

		// Copies the URL to the file with the shared timeouts and user agent, replacing any
		// existing file. Returns false on a bad URL or an I/O error.
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			URL url = new URL(strURL);
			URLConnection conn = url.openConnection();

			conn.setConnectTimeout(Helper.CONNECT_TIMEOUT);
			conn.setReadTimeout(Helper.READ_TIMEOUT);
			conn.setRequestProperty("User-Agent", Helper.USER_AGENT);

			inStream = conn.getInputStream();
			fs = new FileOutputStream(strLocaFileName);

			byte[] buffer = new byte[1024];
			int byteread = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Helper.close(inStream);
			Helper.close(fs);
		}

		return true;
	}

}
