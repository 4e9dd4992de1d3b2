package my.talrorex.ushv.search;

import android.os.AsyncTask;

import my.talrorex.ushv.entity.SearchResultEntity;

/**
 * Base of the search engines: searches mKeyWord, page mPageIndex, in the background and hands
 * each result to the listener as it is published, then tells it the search has finished.
 */
public abstract class SearchTask extends AsyncTask<String, SearchResultEntity, Integer> {

	public interface Listener {
		void ST_OnBegin();

		void ST_OnFinished(boolean bError);

		void ST_OnRingtoneReady(SearchResultEntity rt);
	}

	protected Listener mListener;
	protected String mKeyWord;
	protected Integer mPageIndex = 1;

	@Override
	protected void onPreExecute() {
		mListener.ST_OnBegin();
	}

	@Override
	protected void onProgressUpdate(SearchResultEntity... values) {
		mListener.ST_OnRingtoneReady(values[0]);
	}

	/**
	 * A null result means the search did not complete.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		mListener.ST_OnFinished(result == null);
	}
}
