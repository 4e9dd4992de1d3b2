package my.talrorex.ushv.search;

import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.SearchResultEntity;

import org.apache.http.HttpEntity;

/**
 * Searches tracks through the web API, one page at a time. The request runs off the main thread;
 * the listener hears the answer on the main thread.
 */
public class XiamiClient extends ClientBase {
	private static final String SEARCH_URL = "http://www.xiami.com/web/search/tracks?key=%s&page=%d&limit=%d";
	public static final int PAGE_SIZE = 20;

	/**
	 * Calls onReady, then onSuccess with the page's tracks (and whether it is the last page), or
	 * onFailure: Error_NotFound for an empty first page, Error_NoMore for an empty later page,
	 * Error_NetBusy when the request or its answer fails.
	 */
	public void searchTracksFromWebAPI(final String keyword, final int page, final APISearchListener listener) {
		listener.onReady();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				XiamiWebResponse[] responses = null;
				try {
					String url = String.format(SEARCH_URL, URLEncoder.encode(keyword, "UTF-8"), page, PAGE_SIZE);
					responses = XiamiWebResponse.createInstances(requestServer("GET", url, null, null));
				} catch (Exception e) {
					e.printStackTrace();
				}
				final XiamiWebResponse[] tracks = responses;
				handler.post(new Runnable() {
					public void run() {
						if (tracks == null) {
							listener.onFailure(Error_NetBusy);
						} else if (tracks.length == 0) {
							listener.onFailure(page == 1 ? Error_NotFound : Error_NoMore);
						} else {
							listener.onSuccess(toEntities(tracks), tracks.length < PAGE_SIZE);
						}
					}
				});
			}
		}.start();
	}

	private List<SearchResultEntity> toEntities(XiamiWebResponse[] tracks) {
		List<SearchResultEntity> list = new ArrayList<SearchResultEntity>();
		for (XiamiWebResponse track : tracks) {
			SearchResultEntity entity = new SearchResultEntity();
			entity.setEngine("Xiami");
			entity.setSongname(track.title);
			entity.setSinger(track.author);
			entity.setSongid_xiami(track.id);
			entity.setDownloadUrl(track.src);
			entity.setDownloadUrlTmp(track.src);
			entity.setAlbumPicURL(track.cover);
			entity.setSize("");
			entity.setRate("");
			list.add(entity);
		}
		return list;
	}

	/**
	 * Fetches url; "" when the request fails or is not answered, which no JSON reading takes.
	 */
	@Override
	protected String requestServer(String method, String url, HttpEntity entity, Map<String, String> headers) {
		return Helper.getURLHtmlContent(url, "utf-8");
	}
}
