/*
 * Callbacks fired when a download starts and when one ends.
 */
package my.talrorex.ushv.download;

public interface IDownloadProcess {
	void downloadEnded(DownloadProcess mDlProcess);
	void downloadStarted();
}
