/*
 * Mutable state for one registered download URL: pause, delete and thread-count flags shared
 * between DownloadHelper and the transfer threads.
 */
package my.talrorex.ushv.download;

public class DownloadInfo{
	public String mDownloadURL;
	public Boolean mIsPause;
	public Integer mCurrentThreadNum;
	public long mURLDownloadedSize;
	public long mURLFileLength;
	public Boolean mIsDelete;

	public DownloadInfo(String DownloadURL, Boolean IsPause,
			Integer CurrentThreadNum, long URLFileLength) {
		mDownloadURL = DownloadURL;
		mIsPause = IsPause;
		mCurrentThreadNum = CurrentThreadNum;
		mURLFileLength = URLFileLength;
		mIsDelete = false;
	}
}
