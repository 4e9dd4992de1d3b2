/*
 * Drives the now-playing screen the way the mini player opens it. Songs are added to the shared
 * queue, playback starts from the home screen, and clicking the mini player yields the intent that
 * builds Activity_MainPlaying. The tests move through the queue, cycle the play mode, toggle the
 * favourite, pick from the queue dialog, pause and seek, and check that a late cover changes
 * nothing else. The lyric page is read by drawing it and finding the text painted green, and lyric
 * files are parsed straight into timed sentences. State is shared through ContextApplication's
 * static fields and the home field.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.talrorex.ushv.Utils.CommonInfo;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.lrc.Lyric;
import my.talrorex.ushv.lrc.Sentence;
import my.talrorex.ushv.musicPlay.PlayMode;
import my.talrorex.ushv.musicPlay.PlayState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the now-playing screen opened from the mini player, its lyric page, and lyric files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NowPlayingTest extends PlayingTestBase {
    /**
     * Set by playAndOpen and read by open, so in each test open can follow only a call to
     * playAndOpen.
     */
    private Activity_TabHost home;

    /** Plays the songs from the mini player, then opens the now-playing screen as the mini player does. */
    private Activity_MainPlaying playAndOpen(Song... songs) throws Exception {
        for (Song song : songs) {
            ContextApplication.songList.AddSong(song);
        }
        home = startAccepted();
        tapPlay(home);
        // Waiting for the first title on the home screen means playback has begun before the
        // screen opens; songs needs at least one entry or songs[0] fails.
        waitFor(() -> text(home, R.id.song_name).equals(songs[0].getTitle()));
        return open();
    }

    private Activity_MainPlaying open() throws Exception {
        home.findViewById(R.id.click_to_playing).performClick();
        // The click only records the intent; building the activity from it here starts the screen,
        // and setup takes it through create, start and resume.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity_MainPlaying screen = Robolectric.buildActivity(Activity_MainPlaying.class, intent).setup().get();
        // The title is filled in after the screen hears the playing info, so an empty title means
        // it is not ready yet.
        waitFor(() -> text(screen, R.id.main_playing_title).length() > 0);
        return screen;
    }

    /**
     * Clicks a control and waits for the title to become the expected one; the assert reports the
     * mismatch if the wait ends without it.
     */
    private static void tap(Activity_MainPlaying screen, int id, String title) throws Exception {
        screen.findViewById(id).performClick();
        waitFor(() -> text(screen, R.id.main_playing_title).equals(title));
        assertEquals(title, text(screen, R.id.main_playing_title));
    }

    @Test
    public void theNowPlayingScreenMovesThroughTheQueueAndKeepsModeAndFavourite() throws Exception {
        // Only the album Blue gets a cover file, so One shows a cover while Two and Three fall
        // back to the default drawable.
        coverFile("Blue");
        Activity_MainPlaying screen = playAndOpen(song("One", "Ann", "Blue"), song("Two", "Bob", null), song("Three", "Cy", null));
        assertEquals("One", text(screen, R.id.main_playing_title));
        ImageView album = (ImageView) screen.findViewById(R.id.imgAlbumPlaying);
        assertNotNull(cover(album));
        // The base class records every player as it is made; the checks below keep using this
        // first one after the song changes.
        MediaPlayer player = players.get(0);

        tap(screen, R.id.main_next, "Two");
        assertNull(cover(album));
        assertEquals(R.drawable.albumdefault, shadowOf(album.getBackground()).getCreatedFromResId());
        tap(screen, R.id.main_pre, "One");
        // Going back from the first song wraps round to the last one, Three.
        tap(screen, R.id.main_pre, "Three");

        View mode = screen.findViewById(R.id.btnPlayMode);
        // Indexed by play mode value, with index 0 unused. Clicks giving 3, 4, 1, 2, 3 show the
        // mode steps list loop, random, single loop, order, and back to list loop.
        int[] icons = {0, R.drawable.mode_single_loop, R.drawable.mode_order, R.drawable.mode_list_loop, R.drawable.mode_random};
        for (int expected : new int[] {3, 4, 1, 2, 3}) {
            mode.performClick();
            // Only single loop (1) sets the player looping; waiting on that flag gives each change
            // time to reach the player before the asserts.
            waitFor(() -> player.isLooping() == (expected == 1));
            assertEquals(expected, ContextApplication.mPlayMode);
            assertEquals(icons[expected], shadowOf(mode.getBackground()).getCreatedFromResId());
            assertEquals(expected == 1, player.isLooping());
        }

        ImageView favourite = (ImageView) screen.findViewById(R.id.imageViewFavorite);
        favourite.performClick();
        assertEquals(R.drawable.mylove_check, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        // Reading back through the database shows the toggle is stored and not just drawn; the
        // list holds only the playing song, Three.
        SongList loved = CommonInfo.GetSongListFromDb(ContextApplication.dbAdapter, 4, -1);
        assertEquals("Three", loved.GetSong(0).getTitle());
        assertEquals(1, loved.size());
        favourite.performClick();
        assertEquals(R.drawable.mylove_normal, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        assertEquals(0, CommonInfo.GetSongListFromDb(ContextApplication.dbAdapter, 4, -1).size());

        screen.findViewById(R.id.imgViewShowQueue).performClick();
        idle();
        Dialog queue = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(queue.getWindow().getDecorView()).containsAll(Arrays.asList("One", "Two", "Three")));
        ListView rows = (ListView) queue.findViewById(R.id.listViewPlayingQueue);
        // Row 1 of the queue dialog is Two; choosing it must switch playback and also dismiss the
        // dialog.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        waitFor(() -> text(screen, R.id.main_playing_title).equals("Two"));
        assertFalse(queue.isShowing());
        assertEquals("Two", text(screen, R.id.main_playing_title));

        // A song is playing at this point, so this button pauses it.
        screen.findViewById(R.id.main_playing_button2).performClick();
        waitFor(() -> !player.isPlaying());
        assertFalse(player.isPlaying());
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekBar);
        // A right-arrow key moves the seek bar by one key step. The player's position must follow
        // the bar, and the assert only asks that the step reach at least 500 ms.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitFor(() -> player.getCurrentPosition() == seek.getProgress());
        assertEquals(seek.getProgress(), player.getCurrentPosition());
        assertTrue(seek.getProgress() >= 500);

        // a new launch: the mode comes back from the ClientParam table
        ContextApplication.mPlayMode = PlayMode.PM_ORDER;
        // Clearing the cached parameters makes the next screen reload them. The order mode set
        // just above must then be replaced by list loop, the mode the clicks stored.
        ContextApplication.mClientParam = null;
        Activity_MainPlaying again = open();
        assertEquals(PlayMode.PM_LIST_LOOP, ContextApplication.mPlayMode);
        assertEquals(R.drawable.mode_list_loop, shadowOf(again.findViewById(R.id.btnPlayMode).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aCoverThatArrivesLeavesThePlayingSongAndItsStateAsTheyAre() throws Exception {
        // No cover file is written for Red, so a cover for Two can only come from the message
        // passed in below.
        Activity_MainPlaying screen = playAndOpen(song("One", "Ann", null), song("Two", "Bob", "Red"));
        tap(screen, R.id.main_next, "Two");
        waitFor(() -> text(home, R.id.song_name).equals("Two"));
        Message cover = new Message(); // a cover as LoadAlbumImgThread hands it on
        cover.obj = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Handing the home screen a bitmap as a cover must change only the image: title, play
        // state and index 1 (Two) must stay as they were.
        home.LoadAlbumImg(cover);
        idle();
        assertEquals("Two", text(home, R.id.song_name));
        assertEquals("Two", text(screen, R.id.main_playing_title));
        assertEquals(PlayState.PS_PLAYING, ContextApplication.mPlayState);
        assertEquals(1, ContextApplication.mCurrentIndex);
    }

    /** The text drawn in the highlight colour on the lyric page. */
    private static String highlighted(View lyrics) {
        // Drawing into a bitmap-backed canvas in legacy graphics mode lets ShadowCanvas record
        // each text draw with its paint. The first green draw is taken as the current line; null
        // means nothing was green.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        lyrics.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if (drawn.getDrawnTextEvent(i).paint.getColor() == Color.GREEN) {
                return drawn.getDrawnTextEvent(i).text;
            }
        }
        return null;
    }

    @Test
    public void theLyricPageFollowsTheSongOrSaysThereIsNoLyric() throws Exception {
        // Only One gets a lyric file, with lines at 0, 2 and 4 s, so moving to Two must bring up
        // the no-lyric text.
        write("music/One.lrc", "[00:00.00]first\n[00:02.00]second\n[00:04.00]third\n");
        Activity_MainPlaying screen = playAndOpen(song("One", "Ann", null), song("Two", "Bob", null));
        assertEquals(2, screen.viewPager.getAdapter().getCount());
        screen.viewPager.setCurrentItem(1);
        // The lyric page is the embedded activity that the screen's local activity manager holds
        // under the id B.
        android.app.Activity page = screen.manager.getActivity("B");
        View lyrics = page.findViewById(R.id.lyricCtrl);
        View noLyric = page.findViewById(R.id.nolrctextview);
        waitFor(() -> noLyric.getVisibility() == View.GONE);
        assertEquals(View.GONE, noLyric.getVisibility());
        assertEquals("first", highlighted(lyrics));

        // Advancing the main looper's clock by 2.5 s passes the 2 s start of the second line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitFor(() -> "second".equals(highlighted(lyrics)));  // the player reports its position every second
        assertEquals("second", highlighted(lyrics));

        tap(screen, R.id.main_next, "Two");
        waitFor(() -> noLyric.isShown());
        assertEquals(page.getString(R.string.UI_NoLRC), text(page, R.id.nolrctextview));
        assertTrue(noLyric.isShown());
    }

    /**
     * Writes the text as the song's lyric file and parses it with false as Lyric's second
     * argument. Each sentence is formatted as "from-to content", in milliseconds.
     */
    private static List<String> lines(String lrc, Song song) throws Exception {
        song.setLyricPath(write("music/" + song.getTitle() + ".lrc", lrc).getPath());
        List<String> lines = new ArrayList<String>();
        for (Sentence line : new Lyric(song, false).GetSentences()) {
            lines.add(line.getFromTime() + "-" + line.getToTime() + " " + line.getContent());
        }
        return lines;
    }

    @Test
    public void lyricFilesAreReadIntoTimedLines() throws Exception {
        Song song = song("Tags", "Ann", null);
        // Per the expected list, the offset is stored on the song but not applied to the times.
        // Two tags on one line make two sentences, at 1.5 s and 5 s, and the earliest is stretched
        // back to 0. A tag in mid-line splits it into a and b, and three-digit fractions count as
        // milliseconds (00:02.100 gives 2100). Lines with 75 seconds, a non-numeric minute, or no
        // colon are dropped. Each sentence ends 1 ms before the next begins, and the last ends at
        // 10000.
        String lrc = "[ti:Tags]\n[offset:-300]\n[00:05.00][00:01.50]twice\n[00:03]a[00:04.10]b\n"
                + "[00:75.00]bad second\n[xx:01]bad number\n[00:02.100]thousandths\n[7]bad\n";
        assertEquals(Arrays.asList("0-2099 twice", "2100-2999 thousandths", "3000-4099 a", "4100-4999 b",
                "5000-10000 twice"), lines(lrc, song));
        assertEquals(-300, song.getOffset());

        // Text without time tags gives no sentences. An empty file gives one sentence holding the
        // song's title and spanning the whole int range.
        assertEquals(Arrays.asList(), lines("words without times\nmore words\n", song("Plain", "Ann", null)));
        assertEquals(Arrays.asList("-2147483648-2147483647 Empty"), lines("", song("Empty", "Ann", null)));
    }
}
