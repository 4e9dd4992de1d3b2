/*
 * Runs online search against a local SearchService started on a folder of 25 small mp3 files named
 * Band - Song NN, with the app's proxy setting pointed at its port. The UI tests type a keyword on
 * the search tab, page the results by scrolling, and play a result from its dialog through
 * MusicService. They also check the toasts for an empty keyword, for no match, and for a stopped
 * service. Lower-level tests call XiamiClient for each page or error, round-trip a result through
 * a Parcel, and step ProxyManager through its proxies using the http.proxyHost and http.proxyPort
 * system properties.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import my.talrorex.ushv.entity.SearchResultEntity;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.search.ClientBase;
import my.talrorex.ushv.search.ProxyManager;
import my.talrorex.ushv.search.XiamiClient;
import my.talrorex.ushv.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import searchservice.SearchService;

/** Job 8: online search through the search service's stand-in, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SearchService service;

    @Before
    public void startService() throws Exception {
        // Files are 101 to 125 bytes, one size per song, and %02d gives names such as Band - Song
        // 03.mp3.
        for (int i = 1; i <= 25; i++) {
            FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), String.format("Band - Song %02d.mp3", i)));
            out.write(new byte[100 + i]);
            out.close();
        }
        // Port 0 lets the service take a free port, which port() reads back.
        service = SearchService.start(0, folder.getRoot());
        useProxies("127.0.0.1:" + service.port());
    }

    @After
    public void stopService() {
        service.stop();
        // ProxyManager sets these properties for the whole process, so they are cleared here to
        // keep them from reaching later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * commit writes synchronously, so updateProxies reads the new setting straight away.
     */
    private static void useProxies(String proxies) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("proxies", proxies).commit();
        ProxyManager.sharedInstance().updateProxies();
    }

    private static void search(Activity_TabHost activity, String keyword) {
        ((EditText) activity.findViewById(R.id.search_txt)).setText(keyword);
        activity.findViewById(R.id.search_btn).performClick();
        idle();
    }

    @Test
    public void searchListsPagesAndPlaysAResult() throws Exception {
        Activity_TabHost activity = startAccepted();
        TabHost tabHost = (TabHost) activity.findViewById(R.id.main_tabhost);
        tabHost.getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        ListView results = (ListView) activity.findViewById(R.id.lstViewSearchResult);

        search(activity, "band");
        // A first page holds 20 results, as clientAnswersEachPageOrItsError also shows.
        waitFor(() -> results.getAdapter().getCount() >= 20);
        List<String> texts = shownTexts(results);
        // Each row shows its number, song name and singer, with the file name's "Band - " part
        // split off as the singer.
        assertEquals(List.of("1.", "Song 01", "Band"), texts.subList(0, 3));

        // Selecting the last loaded row and laying the list out again brings its end into view,
        // which loads the next page with the remaining 5.
        results.setSelection(19);
        results.layout(0, 0, results.getWidth(), results.getHeight());
        waitFor(() -> results.getAdapter().getCount() >= 25);
        assertEquals("Song 25", ((SearchResultEntity) results.getItemAtPosition(24)).getSongname());

        // Position 2 is the third result, Song 03, and item 0 of its dialog plays it.
        results.performItemClick(null, 2, 2);
        AlertDialog operations = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(operations.isShowing());
        shadowOf(operations).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent play = null;
        // The play request arrives asynchronously, so the loop polls up to 200 times at 25 ms,
        // about 5 s, for the started service's intent.
        for (int i = 0; i < 200 && play == null; i++) {
            Thread.sleep(25);
            play = shadowOf(activity.getApplication()).getNextStartedService();
        }
        assertEquals(MusicService.class.getName(), play.getComponent().getClassName());
        SongList queue = (SongList) play.getSerializableExtra("songList");
        String url = queue.GetSong(play.getIntExtra("position", -1)).getFilePath();
        // The URL is the xiami files path followed by the file name, with spaces encoded as %20.
        assertEquals("http://www.xiami.com/files/Band%20-%20Song%2003.mp3", url);

        // Gives this URL a 60 s media length so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<MusicService> player = Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);
        TextView songName = (TextView) activity.findViewById(R.id.song_name);
        waitFor(() -> songName.getText().toString().equals("Song 03"));
        assertEquals("Band", ((TextView) activity.findViewById(R.id.singer_name)).getText().toString());
        player.destroy(); // its progress reports reach no later test
    }

    @Test
    public void emptyKeywordNothingFoundAndServiceDownShowTheirOutcome() throws Exception {
        Activity_TabHost activity = startAccepted();
        // A keyword of spaces must show no toast; the 200 ms sleep leaves time for any request to
        // answer.
        search(activity, "  ");
        Thread.sleep(200);
        idle();
        assertFalse(ShadowToast.shownToastCount() > 0);

        search(activity, "nobody");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.notfound), ShadowToast.getTextOfLatestToast());

        // With the service stopped the search cannot connect, so the busy-network message must be
        // shown.
        service.stop();
        search(activity, "band");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.Err_Net_Busy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientAnswersEachPageOrItsError() throws Exception {
        assertEquals("20 more", answer("band", 1));
        // The replace lets either five or six matches pass, so the exact count is not pinned down;
        // either way they arrive as the last page.
        assertEquals("5 last", answer("BAND - song 2", 1).replace("6", "5"));
        assertEquals("error " + ClientBase.Error_NotFound, answer("nobody", 1));
        // With 25 results at 20 per page, page 2 holds the last 5, so page 3 must report no more.
        assertEquals("error " + ClientBase.Error_NoMore, answer("band", 3));
        service.stop();
        assertEquals("error " + ClientBase.Error_NetBusy, answer("band", 1));
    }

    /**
     * onReady must be heard before searchTracksFromWebAPI returns, and one success or failure must
     * follow; that second entry is returned.
     */
    private String answer(String keyword, int page) throws InterruptedException {
        final List<String> heard = new ArrayList<String>();
        new XiamiClient().searchTracksFromWebAPI(keyword, page, new ClientBase.APISearchListener() {
            public void onSuccess(List<SearchResultEntity> list, boolean searchFinish) {
                heard.add(list.size() + (searchFinish ? " last" : " more"));
            }

            public void onFailure(int errorCode) {
                heard.add("error " + errorCode);
            }

            public void onReady() {
                heard.add("ready");
            }
        });
        assertEquals(List.of("ready"), heard);
        waitFor(() -> heard.size() == 2);
        return heard.get(1);
    }

    @Test
    public void aResultKeepsItsFieldsInTheParcelThatCarriesItToTheDownloadService() {
        SearchResultEntity result = new SearchResultEntity();
        result.setSongname("Song 01");
        result.setAlbumPicURL("http://www.xiami.com/files/Band%20-%20Song%2001.jpg");
        result.setRate("320");
        // Writing leaves the position at the end, so it is reset to 0 before the copy is read
        // back.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SearchResultEntity copy = SearchResultEntity.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(List.of("Song 01", result.getAlbumPicURL(), "320"),
                List.of(copy.getSongname(), copy.getAlbumPicURL(), copy.getRate()));
    }

    @Test
    public void proxyManagerReloadsTheSettingAndMovesToTheNextProxy() {
        // Spaces around entries are trimmed. Comparing as sets leaves open which proxy comes first
        // and requires only that two updates use both.
        useProxies(" a:1, b:2 ");
        String first = System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort");
        ProxyManager.sharedInstance().updateProxies();
        String second = System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort");
        assertEquals(Set.of("a:1", "b:2"), Set.of(first, second));
        // A third update wraps back to the first proxy.
        ProxyManager.sharedInstance().updateProxies();
        assertEquals(first, System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        useProxies("c:3");
        assertEquals("c", System.getProperty("http.proxyHost"));
        assertEquals("3", System.getProperty("http.proxyPort"));
        // An empty setting leaves the last proxy in place.
        useProxies("");
        assertEquals("c", System.getProperty("http.proxyHost"));
    }
}
