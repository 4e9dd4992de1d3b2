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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.MusicPlayer;
import my.talrorex.ushv.musicPlay.PlayMode;
import my.talrorex.ushv.musicPlay.PlayState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** Job 6: the playing service and the mini player, a phone call, completion by play mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayingTestBase {
    @Test
    public void theMiniPlayerPlaysPausesAndShowsTheQueueAsItPlaysOn() throws Exception {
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

        home.findViewById(R.id.mini_play_btn).performClick();
        playing(player, false);
        home.findViewById(R.id.mini_play_btn).performClick();
        playing(player, true);

        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        playing(player, false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        playing(player, true);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> text(home, R.id.song_name).equals("Two"));
        assertEquals("Bob", text(home, R.id.singer_name));
        assertNull(cover(image));
        assertEquals(R.drawable.albumdefault, shadowOf(image.getBackground()).getCreatedFromResId());
    }

    /** Waits for the player to play or pause and for the screens to hear of it. */
    private static void playing(MediaPlayer player, boolean playing) throws InterruptedException {
        int state = playing ? PlayState.PS_PLAYING : PlayState.PS_PAUSE;
        waitFor(() -> player.isPlaying() == playing && ContextApplication.mPlayState == state);
        assertEquals(playing ? State.STARTED : State.PAUSED, shadowOf(player).getState());
        assertEquals(state, ContextApplication.mPlayState);
    }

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
                if (intent.getIntExtra("ActivityReceiverFlag", -1) != 4) { // leaves out the progress
                    reports.add(intent);
                }
            }
        }, new IntentFilter("SERVICE_ACTION"));
        MusicPlayer musicPlayer = new MusicPlayer(RuntimeEnvironment.getApplication());
        musicPlayer.setSongList(queue);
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
        int reported = reports.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        if (mode != PlayMode.PM_SINGLE_LOOP) { // a looping player repeats the song by itself
            waitFor(() -> reports.size() > reported);
        }
        musicPlayer.SendPlayInfo();
        idle();
        Intent info = reports.get(reports.size() - 1);
        return players.get(0).isPlaying() ? info.getIntExtra("currentIndex", -1) : -1;
    }
}
