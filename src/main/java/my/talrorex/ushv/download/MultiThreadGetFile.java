/*
 * Runs one download on its own thread. First it fetches the lyric and album-cover files for the
 * song. Then it reads the remote file's Content-Length and splits that byte range into threadNum
 * parts. It starts one GetFileThread per part, writing to tmp/<name>.partN under localFileAddress.
 * The shared DownloadProcess receives the total size, the downloaded size (including leftover .tp
 * part files) and the error flag.
 */
package my.talrorex.ushv.download;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.SearchResultEntity;

public class MultiThreadGetFile extends Thread{
	String urlFile;
	int threadNum;
	String localFileAddress;
	URL url;
	HttpURLConnection httpURLConnection;
	long urlFileLength;
	long[] eachThreadLength;
	long startPos = 0, endPos = 0;
	DownloadProcess mDownLoadProcess;
	String currentFileThreadName;
	String mFileName;
	
	public MultiThreadGetFile(DownloadProcess dlProcess, String urlFile, int threadNum, String localFileAddress,String fileName){
		this.urlFile = urlFile;
		this.threadNum = threadNum;
		this.localFileAddress = localFileAddress;
		mDownLoadProcess = dlProcess;
		this.mFileName = fileName;
	}

	//equal parts, the last thread also takes the remainder
	private void init_getEachThreadLength(){
		// threadNum must be at least 1. Example: a length of 10 with 3 threads gives slen 3 and
		// parts 3, 3 and 4.
		long slen = urlFileLength / threadNum;
		for(int i=0; i<threadNum; ++i){
			if(i == threadNum-1){
				eachThreadLength[i] = urlFileLength - (i*slen);
			}else{
				eachThreadLength[i] = slen;
			}
		}
	}
	private boolean FileExist(String pathAndFile){
		File file = new File(pathAndFile);
		return file.exists();
	}
	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops "/a/tmpx" from matching
	 * a base of "/a/tmp". If canonicalising fails, the method returns false and the caller treats
	 * the path as outside.
	 */
	private static boolean isInsideFolder(String baseDir, String pathAndFile){
		try{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(pathAndFile).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	private void init(){
		//create the tmp directory
		File tmppath = new File(localFileAddress+"tmp");
		// File.mkdir creates only the last segment, so localFileAddress must already exist and end
		// with a separator.
		tmppath.mkdir();

		eachThreadLength = new long[threadNum];
		///get fileLength
		try{
			// A file name containing separators or ".." that escapes tmp is rejected here, before
			// any network access.
			if(!isInsideFolder(localFileAddress+"tmp", localFileAddress+"tmp/"+mFileName+".part1")){
				throw new IOException("Invalid file name: " + mFileName);
			}
			url = new URL(urlFile);
			httpURLConnection = (HttpURLConnection)url.openConnection();
			// If the header is absent, parseLong(null) throws NumberFormatException, which the
			// catch below turns into the error flag.
			urlFileLength = Long.parseLong(httpURLConnection.getHeaderField("Content-Length"));
			mDownLoadProcess.setTotalSize(urlFileLength);
			init_getEachThreadLength();
			httpURLConnection.disconnect();
			//get downloaded size include the history part
			DownloadInfo dlInfo =  DownloadHelper.getDownloadInfo(urlFile);
			//History enable only if downloadedSize == 0
			if(dlInfo != null && dlInfo.mURLDownloadedSize == 0){
				String localFile_curthread;
				String localFile_tp;
				long fileSize = 0;
				for(int i=1; i<=threadNum; ++i){
					localFile_curthread = localFileAddress+"tmp/"+mFileName+".part"+i;
					localFile_tp = localFile_curthread + ".tp";
					if(FileExist(localFile_tp)){
						File tfile = new File(localFile_tp);
						fileSize = tfile.length();
						DownloadHelper.getDownloadInfo(urlFile).mURLDownloadedSize += fileSize;
					}
				}
			}
			
			mDownLoadProcess.setDownloadedSize(dlInfo.mURLDownloadedSize);//update the local info to ui
			for(int i = 1; i <= threadNum; i++)
			{

				// startPos is a field and keeps accumulating, so init must run once per instance.
				// Example: with parts 3, 3 and 4, the starts are 0, 3 and 6 and the ends are 3, 6
				// and 10.
				if(i > 1){
					startPos += eachThreadLength[i-2];
				}
				endPos = startPos + eachThreadLength[i-1];
					currentFileThreadName = localFileAddress+"tmp/"+mFileName+".part"+i;//Temporary file name
				Thread thread = new GetFileThread(mDownLoadProcess, localFileAddress,mFileName,urlFile, startPos, endPos, currentFileThreadName, i);
				thread.start();
			}
		}catch(Exception e){
			// Any failure lands here. Part threads that have already started are not stopped.
			if(httpURLConnection != null){
				httpURLConnection.disconnect();
			}
			mDownLoadProcess.setmIsError(true);
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		getLyricAndAlbumImg();
		init();
	}
	private void getLyricAndAlbumImg(){
		// For these two engines, URLs carried on the entity are preferred. Name-based lookups are
		// the fallback.
		if(mDownLoadProcess.getDownloadingEntity().getEngine().equals("Baidu") || mDownLoadProcess.getDownloadingEntity().getEngine().equals("Xiami")){
			SearchResultEntity downEntity = mDownLoadProcess.getDownloadingEntity();
			String LyricFileName = Helper.SDDOWNPATH+downEntity.getSinger()+"/" + downEntity.getSongname() +".mp3.lrc";
			
			String AlbumName = downEntity.getAlbum();
			String AlbumImgFileName;
			// The cover is named after the album, or after the song when the album is empty.
			if(AlbumName != null && !AlbumName.isEmpty()){
				AlbumImgFileName = Helper.SDDOWNALBUMIMGPATH+AlbumName+".jpg";
			}else{
				AlbumImgFileName = Helper.SDDOWNALBUMIMGPATH+downEntity.getSongname()+".jpg";
			}
			String lrcFileURL = downEntity.getLyricURL();
			if(isInsideFolder(Helper.SDDOWNPATH, LyricFileName)){
				// With a lyric URL, the lyric is downloaded even if the file exists. Without one,
				// it is fetched only when the file is missing.
				if(lrcFileURL != null && !lrcFileURL.isEmpty()){
					DownloadHelper.downloadLRC_xiami(lrcFileURL, LyricFileName);
				}else{
					if(!new File(LyricFileName).exists()){
						DownloadHelper.downLyricFile_Baidu(LyricFileName, mDownLoadProcess.getDownloadingEntity().getSongname(), mDownLoadProcess.getDownloadingEntity().getSinger());
					}
				}
			}
			String albumURL = downEntity.getAlbumPicURL();
			if(isInsideFolder(Helper.SDDOWNALBUMIMGPATH, AlbumImgFileName)){
				if(albumURL != null && !albumURL.isEmpty()){
					DownloadHelper.downloadAlbumImg_xiami(albumURL, AlbumImgFileName);
				}else{
					// The name-based cover lookup needs an album name, so no cover is fetched
					// without one.
					if(AlbumName != null && !AlbumName.isEmpty()){
						if(!new File(AlbumImgFileName).exists()){
							DownloadHelper.downloadAlbumImg(AlbumImgFileName, AlbumName, mDownLoadProcess.getDownloadingEntity().getSinger());
						}
					}
				}
			}
		}else{
			//get lyric
			String LyricFileName = Helper.SDDOWNPATH+mDownLoadProcess.getDownloadingEntity().getSinger()+"/" + mDownLoadProcess.getDownloadingEntity().getSongname() +".mp3.lrc";
			// For other engines, the lyric is fetched by song and singer only when the file is
			// missing.
			if(isInsideFolder(Helper.SDDOWNPATH, LyricFileName) && !new File(LyricFileName).exists()){
				DownloadHelper.downLyricFile_Baidu(LyricFileName, mDownLoadProcess.getDownloadingEntity().getSongname(), mDownLoadProcess.getDownloadingEntity().getSinger());
			}
			//get cover
			String AlbumName = mDownLoadProcess.getDownloadingEntity().getAlbum();
			// No cover is fetched when the album name is null or empty.
			if (AlbumName != null && !AlbumName.isEmpty()) {
				String AlbumImgFileName = Helper.SDDOWNALBUMIMGPATH+AlbumName+".jpg";
				if (isInsideFolder(Helper.SDDOWNALBUMIMGPATH, AlbumImgFileName) && !new File(AlbumImgFileName).exists()) {
					DownloadHelper.downloadAlbumImg(AlbumImgFileName, AlbumName,mDownLoadProcess.getDownloadingEntity().getSinger());
				}
			}
		}
	}
}
