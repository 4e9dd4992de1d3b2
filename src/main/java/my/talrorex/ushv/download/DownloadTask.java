/*
 * Runs DownloadHelper.download for one DownloadProcess on an AsyncTask. That call only starts the
 * transfer thread, so a successful start leaves the result null and onPostExecute does nothing.
 * Errors come back as false and are passed on to notifyDownError.
 */
package my.talrorex.ushv.download;

import android.os.AsyncTask;

import java.io.IOException;

import my.talrorex.ushv.entity.SearchResultEntity;

public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

	DownloadProcess mProcess;

	public DownloadTask(DownloadProcess process) {
		mProcess = process;
	}

	@Override
	public void onPreExecute() {
		if (mProcess != null) {
			mProcess.notifyDownloadStarted();
		}
		super.onPreExecute();
	}

	@Override
	public Boolean doInBackground(Void... params) {
		// Stays null on success, and onPostExecute ignores null. Any exception yields false.
		Boolean result = null;
		if (mProcess != null) {
			try {
				// false here means the target path was rejected. notifyDownError is then called on
				// the background thread, and the result stays null.
				if (!downloadFile(mProcess)) {
					mProcess.notifyDownError();
				}
			} catch (IOException e) {
				result = false;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	@Override
	public void onPostExecute(Boolean result) {
		if (result != null) {
			if (result) {
				mProcess.notifyDownloadEnded();
			} else {
				mProcess.notifyDownError();
			}
			super.onPostExecute(result);
		}
	}

	public Boolean downloadFile(DownloadProcess process) throws Exception {

		SearchResultEntity mPlaylistEntry = process.getDownloadingEntity();

		int ret = DownloadHelper.download(process,
				mPlaylistEntry.getDownloadUrl(), mPlaylistEntry.getSinger(),
				mPlaylistEntry.getSongname());

		// -1 (path rejected) maps to false, and 1 (thread started) maps to true.
		return ret < 0 ? false : true;
	}

}
