/*
 * Exercises playback through MusicService and the home screen's mini player. It covers starting,
 * pausing and resuming, a pause for a ringing call, and moving on when a 10 s song ends. Other
 * tests check that the app's receivers require its signature permission and that a missing file
 * leaves no player threads alive once the service is destroyed. They also check that a failing
 * online source stops progress broadcasts and that MusicPlayer picks the next song by play mode.
 * The base class records every player made, and reports collects SERVICE_ACTION broadcasts for the
 * last two tests.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import android.content.pm.PermissionInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.MusicPlayer;
import my.talrorex.ushv.musicPlay.PlayMode;
import my.talrorex.ushv.musicPlay.PlayState;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Job 6: the playing service and the mini player, a phone call, completion by play mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayingTestBase {
    @Test
    public void theMiniPlayerPlaysPausesAndShowsTheQueueAsItPlaysOn() throws Exception {
        // Only Blue gets a cover, so once playback moves to Two the mini image must fall back to
        // the default drawable.
        coverFile("Blue");
        ContextApplication.songList.AddSong(song("One", "Ann", "Blue"));
        ContextApplication.songList.AddSong(song("Two", "Bob", null));
        Activity_TabHost home = startAccepted();
        tapPlay(home);
        waitFor(() -> text(home, R.id.song_name).equals("One"));
        assertEquals("Ann", text(home, R.id.singer_name));
        ImageView image = (ImageView) home.findViewById(R.id.mini_image);
        assertNotNull(cover(image));
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // Requires that nothing in the process holds the song file open while it plays.
        assertEquals(0, descriptorsOn(ContextApplication.songList.GetSong(0).getFilePath()));

        home.findViewById(R.id.mini_play_btn).performClick();
        playing(player, false);
        home.findViewById(R.id.mini_play_btn).performClick();
        playing(player, true);

        // Setting the shadow call state notifies the registered phone-state listeners; ringing
        // must pause the song and idle must resume it.
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        playing(player, false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        playing(player, true);

        // Ten seconds on the main looper's clock runs out the 10 s media length set in the base
        // class, so completion moves on to Two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> text(home, R.id.song_name).equals("Two"));
        assertEquals("Bob", text(home, R.id.singer_name));
        assertNull(cover(image));
        assertEquals(R.drawable.albumdefault, shadowOf(image.getBackground()).getCreatedFromResId());
    }

    /** How many of this process's open file descriptors point at the file. */
    private static long descriptorsOn(String path) throws IOException {
        // The path is made canonical so it can match the link targets under /proc/self/fd, which
        // exist only on systems with a proc file system, such as Linux.
        Path file = new File(path).getCanonicalFile().toPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    /** Waits for the player to play or pause and for the screens to hear of it. */
    private static void playing(MediaPlayer player, boolean playing) throws InterruptedException {
        int state = playing ? PlayState.PS_PLAYING : PlayState.PS_PAUSE;
        // The player and the shared play state must agree, so the wait covers the app recording
        // the change as well as the player making it.
        waitFor(() -> player.isPlaying() == playing && ContextApplication.mPlayState == state);
        assertEquals(playing ? State.STARTED : State.PAUSED, shadowOf(player).getState());
        assertEquals(state, ContextApplication.mPlayState);
    }

    @Test
    public void theServiceAndTheScreensHearOnlyBroadcastsSentWithTheAppsOwnSignature() throws Exception {
        // The permission receivers are registered with must have signature protection.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(ContextApplication.BROADCAST_PERMISSION, 0).getProtection());
        ContextApplication.songList.AddSong(song("One", "Ann", null));
        tapPlay(startAccepted());
        waitFor(() -> ContextApplication.mPlayState == PlayState.PS_PLAYING);
        List<String> actions = new ArrayList<String>();
        // Every receiver on the application must require that permission. Only each filter's first
        // action is collected, and those must include the activity, service and download actions.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            actions.add(receiver.getIntentFilter().getAction(0));
            assertEquals(ContextApplication.BROADCAST_PERMISSION, receiver.broadcastPermission);
        }
        assertTrue(actions.containsAll(Arrays.asList("ACTIVITY_ACTION", "SERVICE_ACTION", "DOWNLOADED")));
    }

    /** Threads of the players made so far: their progress reporters and "EXMusicPlayer" handler threads. */
    private static Set<Thread> playerThreads() {
        // A thread counts if it is named EXMusicPlayer or has a frame in MusicPlayer's first
        // anonymous inner class.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().getName().equals("EXMusicPlayer")
                || Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(MusicPlayer.class.getName() + "$1")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void aSongWhoseFileIsGoneLeavesTheServiceFreeToEnd() throws Exception {
        Song gone = song("Gone", "Ann", null);
        new File(gone.getFilePath()).delete();
        ContextApplication.songList.AddSong(gone);
        Activity_TabHost home = startAccepted();
        // Threads that already exist are taken out below, so only those started for this service's
        // player are counted.
        Set<Thread> before = playerThreads();
        ServiceController<MusicService> service = tapPlay(home);
        waitFor(() -> ContextApplication.mPlayState == PlayState.PS_FILE_NOT_FOUND);
        Set<Thread> threads = playerThreads();
        threads.removeAll(before);
        assertEquals(2, threads.size());
        // With ASSERT, any call the player's current state does not allow throws, so destroying
        // the service must release the player without such calls.
        shadowOf(players.get(0)).setInvalidStateBehavior(InvalidStateBehavior.ASSERT); // as a device's player
        service.destroy();
        waitFor(() -> threads.stream().noneMatch(Thread::isAlive));
        // END is the state after release; clearing players keeps the after-test pause from
        // touching the released player.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        players.clear(); // released: nothing is left to pause after the test
    }

    @Test
    public void onlineSongsPlayOverHttpsAndOneThatFailsReportsNoMoreProgress() throws Exception {
        String[] urls = {"https://songs.example/far.mp3", "http://songs.example/lost.mp3"};
        // Setting the http URL as a data source now throws an IOException, while the https one
        // plays with the base class's 10 s media info.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[1]), new IOException("no answer"));
        for (String url : urls) {
            Song online = new Song();
            online.setTitle(url);
            online.setFilePath(url);
            ContextApplication.songList.AddSong(online);
        }
        Activity_TabHost home = startAccepted();
        tapPlay(home);
        waitFor(() -> text(home, R.id.song_name).equals(urls[0]));
        waitFor(() -> players.get(0).isPlaying());

        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter("SERVICE_ACTION"));
        // Pointing the shared index at the failing song and sending the play broadcast makes the
        // service try it on player 0; reaching IDLE shows the player was reset and did not take
        // the source.
        ContextApplication.mCurrentIndex = 1;
        ContextApplication.getInstance().SendPlayMusicBroadcast(home);
        waitFor(() -> shadowOf(players.get(0)).getState() == State.IDLE);
        Thread.sleep(1500); // the player reports its progress every second while it plays
        idle();
        // Reports from before the failure are dropped after the first 1.5 s. The next 1.5 s,
        // longer than one report interval, must bring none.
        reports.clear();
        Thread.sleep(1500);
        idle();
        assertEquals(Arrays.asList(), reports);
    }

    /**
     * queue is played directly by MusicPlayer in the last test, and reports collects the intents
     * that the tests' own receivers hear; JUnit makes a new instance for each test.
     */
    private final SongList queue = new SongList();
    private final List<Intent> reports = new ArrayList<Intent>();

    @Test
    public void aSongThatEndsIsFollowedAsThePlayModeSays() throws Exception {
        for (String title : new String[] {"A", "B", "C"}) {
            queue.AddSong(song(title, "Ann", null));
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Seek bar updates arrive every second while a song plays, so they are left out
                // and only other reports are kept.
                if (intent.getIntExtra("ActivityReceiverFlag", -1) != ReceiverFlag.ActivityReceiverFlag.ARF_UPDATE_SEEKBAR) {
                    reports.add(intent);
                }
            }
        }, new IntentFilter("SERVICE_ACTION"));
        // A MusicPlayer made directly, without the service, plays the queue, and its player is
        // still recorded as players.get(0).
        MusicPlayer musicPlayer = new MusicPlayer(RuntimeEnvironment.getApplication());
        musicPlayer.setSongList(queue);
        // In order mode the end of the last song (index 2) stops playback, list loop wraps to 0,
        // and single loop stays on 1. The random checks, run four times, require a song other than
        // the one that ended.
        assertEquals(-1, afterTheEnd(musicPlayer, PlayMode.PM_ORDER, 2));
        assertEquals(State.STOPPED, shadowOf(players.get(0)).getState());
        assertEquals(0, afterTheEnd(musicPlayer, PlayMode.PM_LIST_LOOP, 2));
        assertEquals(1, afterTheEnd(musicPlayer, PlayMode.PM_SINGLE_LOOP, 1));
        for (int i = 0; i < 4; i++) {
            assertTrue(Arrays.asList(0, 2).contains(afterTheEnd(musicPlayer, PlayMode.PM_RANDOM, 1)));
        }
        musicPlayer.Pause(); // no service hears the pause sent after each test
    }

    /** Plays song `from` of the queue to its end; the index then playing, or -1 when playback stopped. */
    private int afterTheEnd(MusicPlayer musicPlayer, int mode, int from) throws Exception {
        musicPlayer.setPlayMode(mode);
        musicPlayer.setCurrentSong(from);
        musicPlayer.PlayMusic(queue.GetSong(from));
        idle();
        // Counting reports first lets the wait tell a report caused by completion from those sent
        // when the song started.
        int reported = reports.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        if (mode != PlayMode.PM_SINGLE_LOOP) { // a looping player repeats the song by itself
            waitFor(() -> reports.size() > reported);
        }
        // SendPlayInfo broadcasts the current index, which becomes the last report read below.
        musicPlayer.SendPlayInfo();
        idle();
        Intent info = reports.get(reports.size() - 1);
        // A stopped player yields -1 whatever index was reported, as in order mode at the end of
        // the queue.
        return players.get(0).isPlaying() ? info.getIntExtra("currentIndex", -1) : -1;
    }
}
