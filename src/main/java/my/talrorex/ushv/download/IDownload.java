/*
 * Contract for a download manager that queues search results and lists queued, completed and all
 * download processes.
 */
package my.talrorex.ushv.download;

import java.util.ArrayList;

import my.talrorex.ushv.entity.SearchResultEntity;

public interface IDownload {
	ArrayList<DownloadProcess> getQueuedDownloads();
	ArrayList<DownloadProcess> getCompletedDownloads();
	void addToDownloadQueue(SearchResultEntity entity);
	ArrayList<DownloadProcess> getAllDownloads();
}
