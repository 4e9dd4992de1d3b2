/*
 * Drives the app's download path end to end under Robolectric. Each test writes a song and its
 * cover into a temporary folder that SearchService serves, and the app's proxy setting points at a
 * Relay that forwards every connection to that service. startDownload searches for the title,
 * chooses Download, opens the Downloads screen and runs DownloadService by hand; Relay.hold
 * freezes each answer after HOLD bytes so a test can pause, delete or cut a download in progress.
 * waitFor turns the main looper while app threads work, and @After waits until downloading() sees
 * no download thread before clearing files.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.download.DownloadHelper;
import my.talrorex.ushv.download.DownloadProcess;
import my.talrorex.ushv.download.GetFileThread;
import my.talrorex.ushv.download.MultiThreadGetFile;
import my.talrorex.ushv.entity.SearchResultEntity;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.search.ProxyManager;
import my.talrorex.ushv.service.DownloadService;
import my.talrorex.ushv.service.MusicService;
import my.talrorex.ushv.viewAdapter.DownloadProcessAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import searchservice.SearchService;

/**
 * Jobs 9 and 10: a search result downloaded through the Downloads screen, from the search service
 * stand-in, reached through a relay that can hold the song's bytes back mid-transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {
    static final String SINGER = "Singer";
    /**
     * 1 MiB is 16 times HOLD, so a held answer lets through under 6.25% of the song (headers count
     * against HOLD too), leaving the row at a few percent, which the tests' [1-9]\d?% pattern
     * matches.
     */
    static final int SONG_SIZE = 1 << 20;

    @Rule
    public TemporaryFolder songs = new TemporaryFolder();
    SearchService service;
    Relay relay;
    String url;
    /**
     * Bytes served for the current title; tests compare the saved files with them.
     */
    byte[] song;
    byte[] cover;

    @Before
    public void serveSongs() throws IOException {
        TestMediaStore.register();
        service = SearchService.start(0, songs.getRoot());
        relay = new Relay(service.port());
        // Points the app at the relay: with a single proxy entry updateProxies always picks index
        // 0, since (i + 1) % 1 is 0, even though ProxyManager's state outlives each test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("proxies", "127.0.0.1:" + relay.server.getLocalPort()).commit();
        ProxyManager.sharedInstance().updateProxies();
    }

    @After
    public void stopServing() throws IOException {
        // Released first: a thread blocked on a held answer could not end, and downloading() would
        // never turn false.
        relay.hold(false);
        waitFor(() -> !downloading());
        relay.server.close();
        service.stop();
        // Cleared so a later test does not send its requests to this test's closed relay.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        DownloadHelper.removeDownload(url);
        File music = new File(Helper.SDDOWNPATH);
        if (music.exists()) {
            // Reverse order visits a directory's contents before the directory itself, so each
            // directory is already empty when it is deleted.
            Files.walk(music.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void aSearchResultIsDownloadedThenListedAndPlayed() throws Exception {
        // Held so the row can be seen part-way, before the download finishes and the row goes
        // away.
        relay.hold(true);
        Activity_DownloadTab screen = startDownload("First Song");
        TabHost tabs = screen.findViewById(R.id.down_tabhost);
        assertEquals(1, tabs.getCurrentTab());
        ListView downloading = screen.findViewById(R.id.lstViewDownProcess);
        // A running row shows title, singer and a percentage from 1 to 99.
        waitFor(() -> shownTexts(downloading).toString().matches("\\[First Song, Singer, [1-9]\\d?%\\]"));
        relay.hold(false);
        waitFor(() -> !downloading() && shownTexts(downloading).isEmpty());
        File file = new File(Helper.SDDOWNPATH + SINGER + "/First Song.mp3");
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertArrayEquals(cover, Files.readAllBytes(new File(Helper.SDDOWNALBUMIMGPATH + "First Song.jpg").toPath()));

        tabs.getTabWidget().getChildAt(0).performClick();
        idle();
        ListView downloaded = screen.findViewById(R.id.lstViewDownloaded);
        assertEquals(Arrays.asList("First Song", SINGER, "First Song"), shownTexts(downloaded));
        // Playing a downloaded row should start MusicService with the queue and a position whose
        // song is the file just saved.
        downloaded.performItemClick(downloaded.getChildAt(0), 0, 0);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), play.getComponent().getClassName());
        SongList queue = (SongList) play.getSerializableExtra("songList");
        assertEquals(file.getPath(), queue.GetSong(play.getIntExtra("position", -1)).getFilePath());
    }

    @Test
    public void aPausedDownloadKeepsItsPartAndGoesOnFromThereWhenResumed() throws Exception {
        relay.hold(true);
        ListView downloading = startDownload("Second Song").findViewById(R.id.lstViewDownProcess);
        waitFor(() -> shownTexts(downloading).toString().matches(".*[1-9]\\d?%\\]"));
        // Paused while held: the download thread is blocked in read, and once the hold lifts its
        // next read returns and it sees the pause before writing, so the .tp keeps only what came
        // before.
        choose(downloading, "Pause");
        relay.hold(false);
        waitFor(() -> !downloading());
        File part = new File(Helper.SDDOWNPATH + SINGER + "/tmp/Second Song.mp3.part1.tp");
        // kept is what reached the .tp before the pause; it must be a true prefix of the song.
        int kept = (int) part.length();
        assertTrue(kept > 0 && kept < song.length);
        assertArrayEquals(Arrays.copyOf(song, kept), Files.readAllBytes(part.toPath()));
        // The row shows the kept share by integer division: 60000 bytes give 6000000 / 1048576,
        // shown as 5%.
        waitFor(() -> shownTexts(downloading).equals(Arrays.asList("Second Song", SINGER, kept * 100 / SONG_SIZE + "%")));
        // the bytes it kept are served no more: the resumed download must not fetch them again
        byte[] changed = song.clone();
        // Had the resumed download fetched these bytes again, the zeros would reach the saved file
        // and the comparison below would fail.
        Arrays.fill(changed, 0, kept, (byte) 0);
        Files.write(new File(songs.getRoot(), SINGER + " - Second Song.mp3").toPath(), changed);

        choose(downloading, "Download");
        waitFor(() -> !downloading() && shownTexts(downloading).isEmpty());
        assertArrayEquals(song, Files.readAllBytes(new File(Helper.SDDOWNPATH + SINGER + "/Second Song.mp3").toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void aDeletedDownloadLeavesNeitherItsRowNorItsPart() {
        relay.hold(true);
        ListView downloading = startDownload("Third Song").findViewById(R.id.lstViewDownProcess);
        waitFor(() -> shownTexts(downloading).toString().matches(".*[1-9]\\d?%\\]"));
        choose(downloading, "Delete");
        // Released so the blocked thread reads again, sees the delete and removes its .tp.
        relay.hold(false);
        waitFor(() -> !downloading() && shownTexts(downloading).isEmpty());
        // list() gives null for a missing directory, so this also requires tmp to still exist,
        // only empty.
        assertArrayEquals(new String[0], new File(Helper.SDDOWNPATH + SINGER + "/tmp").list());
        assertFalse(new File(Helper.SDDOWNPATH + SINGER + "/Third Song.mp3").exists());
    }

    @Test
    public void aDownloadWhoseServerFailsMidTransferShowsItsErrorRow() throws IOException {
        relay.hold(true);
        ListView downloading = startDownload("Lost Song").findViewById(R.id.lstViewDownProcess);
        waitFor(() -> shownTexts(downloading).toString().matches(".*[1-9]\\d?%\\]"));
        // Dropping the sockets ends the transfer short, which the download thread reports as an
        // error.
        relay.cut();
        waitFor(() -> shownTexts(downloading).equals(Arrays.asList("Lost Song", SINGER, "Could not play or download this song.")));
        assertFalse(new File(Helper.SDDOWNPATH + SINGER + "/Lost Song.mp3").exists());
    }

    @Test
    public void aSingerOrSongNameLeadingOutOfTheMusicFolderIsRefused() {
        url = "http://www.xiami.com/files/x.mp3";
        DownloadProcess process = new DownloadProcess(new SearchResultEntity(), null, 1, "mp3");
        // A singer or a title with .. would put the file outside the music folder; download must
        // return -1 and register nothing for the url.
        assertEquals(-1, DownloadHelper.download(process, url, "..", "Song"));
        assertEquals(-1, DownloadHelper.download(process, url, SINGER, "../../Song"));
        assertNull(DownloadHelper.getDownloadInfo(url));
    }

    @Test
    public void aRowThatShowedAFailedOrFinishedTaskShowsARunningOneAsAFreshRowDoes() {
        Activity_DownloadTab screen = Robolectric.buildActivity(Activity_DownloadTab.class).setup().get();
        List<DownloadProcess> tasks = new ArrayList<DownloadProcess>();
        // One task errored, one completed and one running; the running row is drawn fresh and then
        // into each of the other two rows' views.
        for (String title : new String[] {"Lost", "Done", "Going"}) {
            SearchResultEntity result = new SearchResultEntity();
            result.setSongname(title);
            result.setSinger(SINGER);
            tasks.add(new DownloadProcess(result, null, 1, "mp3"));
        }
        tasks.get(0).setmIsError(true);
        tasks.get(1).getDownloadingEntity().setStatus(DownloadHelper.Completed);
        DownloadProcessAdapter adapter = new DownloadProcessAdapter(screen);
        adapter.setList(tasks);
        ListView list = screen.findViewById(R.id.lstViewDownProcess);
        String fresh = looks(adapter.getView(2, null, list));
        // Colours appear as ARGB ints and visibility as View constants, 0 being VISIBLE, so all
        // three fields of a running row must be visible.
        assertEquals("Going -16777216 0|Singer -10066330 0|0% -16777216 0|", fresh);
        for (int shown = 0; shown < 2; shown++) {
            // Recycling an error or completed row must reset every text, colour and visibility it
            // changed.
            assertEquals(fresh, looks(adapter.getView(2, adapter.getView(shown, null, list), list)));
        }
    }

    /** Text, colour and visibility of a download row's name, singer and progress. */
    static String looks(View row) {
        StringBuilder looks = new StringBuilder();
        for (int id : new int[] {R.id.songName, R.id.singer, R.id.downProgress}) {
            TextView text = row.findViewById(id);
            looks.append(text.getText()).append(' ').append(text.getCurrentTextColor()).append(' ')
                    .append(text.getVisibility()).append('|');
        }
        return looks.toString();
    }

    @Test
    public void theDownloadsScreenEndsItsThreadsWhenClosed() {
        // Threads taken beforehand are excluded, so only those this screen starts are counted.
        Set<Thread> before = screenThreads();
        ActivityController<Activity_DownloadTab> screen = Robolectric.buildActivity(Activity_DownloadTab.class).setup();
        Set<Thread> threads = screenThreads();
        threads.removeAll(before);
        assertEquals(2, threads.size());
        screen.pause().stop().destroy();
        waitFor(() -> threads.stream().noneMatch(Thread::isAlive));
    }

    static Set<Thread> screenThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> Arrays.asList("SearchResult", "UpdateDLView").contains(thread.getName())).collect(Collectors.toSet());
    }

    /**
     * Serves "Singer - title.mp3" of random bytes and its cover, searches for the title, chooses
     * Download on the result, opens the Downloads screen and starts the download service with what
     * the app sent.
     */
    Activity_DownloadTab startDownload(String title) {
        // Seeded with the title's hash, so each title gets the same bytes on every run.
        Random random = new Random(title.hashCode());
        song = new byte[SONG_SIZE];
        random.nextBytes(song);
        cover = new byte[3000];
        random.nextBytes(cover);
        try {
            Files.write(new File(songs.getRoot(), SINGER + " - " + title + ".mp3").toPath(), song);
            Files.write(new File(songs.getRoot(), SINGER + " - " + title + ".jpg").toPath(), cover);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Activity_TabHost main = startAccepted();
        main.<TabHost>findViewById(R.id.main_tabhost).getTabWidget().getChildAt(1).performClick();
        main.<EditText>findViewById(R.id.search_txt).setText(title);
        main.findViewById(R.id.search_btn).performClick();
        // The search runs on app threads; the result list fills later.
        waitFor(() -> main.mAdapter.getCount() > 0);
        url = main.mAdapter.getItem(0).getDownloadUrl();
        View showDownloads = main.findViewById(R.id.btnShowDownload);
        // The show-downloads button must appear only after something has been added.
        assertFalse(showDownloads.isShown());
        choose(main.findViewById(R.id.lstViewSearchResult), "Download");
        waitFor(() -> ShadowToast.showedToast("Added " + title + " to the download list."));
        assertTrue(showDownloads.isShown());
        showDownloads.performClick();
        // Built from the intent the main screen started, as the system would open it.
        Activity_DownloadTab screen = Robolectric.buildActivity(Activity_DownloadTab.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records started services without running them, so the recorded intent is run
        // here with startId 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        idle();
        return screen;
    }

    /** Taps the first row of a list and chooses an action in the dialog that opens. */
    static void choose(ListView list, String action) {
        // Row 0 must be laid out already, since getChildAt gives only the child views that exist.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The action is found by its label, so the dialog's item order can change.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(action));
        idle();
    }

    static boolean downloading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any live thread of either download class counts as a running download.
            if (thread instanceof GetFileThread || thread instanceof MultiThreadGetFile) {
                return true;
            }
        }
        return false;
    }

    /** Runs the app's loopers, 100 ms of its clock a turn, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // This static method hides AppTestBase.waitFor, so calls in this class use it; it throws
        // no checked exception, which lets lambdas and tests without a throws clause call it, and
        // idleFor also moves the looper's clock so delayed posts run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The app's proxy: passes each connection on to the search service; while held, a connection
     * passes on only the first HOLD bytes of its answers and keeps the rest back.
     */
    static class Relay extends Thread {
        static final int HOLD = 64 * 1024;
        /**
         * Port 0 takes any free port on the loopback address; a backlog of 50 queues pending
         * connections.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final int servicePort;
        /**
         * Both sockets of every connection, so cut can drop them all; guarded by this object's
         * lock.
         */
        final List<Socket> open = new ArrayList<Socket>();
        private boolean held;

        Relay(int servicePort) throws IOException {
            this.servicePort = servicePort;
            setDaemon(true);
            start();
        }

        synchronized void hold(boolean on) {
            held = on;
            // Wakes writers waiting in awaitPassing so they check held again.
            notifyAll();
        }

        /** The service fails: every open connection is dropped. */
        synchronized void cut() throws IOException {
            for (Socket socket : open) {
                socket.close();
            }
        }

        synchronized void awaitPassing(long passed) throws InterruptedException {
            // passed already counts the chunk about to be written, so a chunk that would cross
            // HOLD waits whole: full 8192-byte chunks let 8 through, 65536 bytes, and hold the
            // ninth at 73728.
            while (held && passed > HOLD) {
                wait();
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Each connection gets three threads: one copies the request to the service,
                    // one drains the service's answer into a queue, and one passes the queue on to
                    // the app.
                    Socket app = server.accept();
                    Socket service = new Socket(InetAddress.getLoopbackAddress(), servicePort);
                    synchronized (this) {
                        open.add(app);
                        open.add(service);
                    }
                    // The queue lets the reader keep draining the service while the writer is
                    // held, so only the app side stalls.
                    BlockingQueue<byte[]> answer = new LinkedBlockingQueue<byte[]>();
                    pipe(app, service, true, () -> copy(app.getInputStream(), service.getOutputStream()));
                    // This reader does not close the sockets at the end of the answer; the writer
                    // does, after passing what is still queued.
                    pipe(app, service, false, () -> {
                        InputStream in = service.getInputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            answer.put(Arrays.copyOf(buffer, n));
                        }
                        // An empty array marks the end, since take blocks and cannot report end of
                        // stream.
                        answer.put(new byte[0]);
                    });
                    pipe(app, service, true, () -> {
                        OutputStream out = app.getOutputStream();
                        long passed = 0;
                        for (byte[] chunk; (chunk = answer.take()).length > 0; ) {
                            passed += chunk.length;
                            awaitPassing(passed);
                            out.write(chunk);
                        }
                    });
                }
            } catch (IOException e) {
                // closed
            }
        }

        /**
         * Lets the pipe bodies throw checked exceptions, which Runnable does not allow.
         */
        interface Part {
            void run() throws Exception;
        }

        /** Runs one part of a connection on its own thread; the connection closes when it ends, if asked. */
        static void pipe(Socket app, Socket service, boolean close, Part part) {
            Thread thread = new Thread(() -> {
                try {
                    part.run();
                } catch (Exception e) {
                    // the other side closed
                }
                if (close) {
                    try {
                        app.close();
                        service.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            });
            // Daemon threads do not keep the JVM alive after the tests end.
            thread.setDaemon(true);
            thread.start();
        }

        static void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
