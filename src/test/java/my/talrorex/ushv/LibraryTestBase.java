package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.Utils.GetMusicData;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A card with five audio files in MediaStore (four .mp3, one .ogg), and the taps a user makes.
 * Sorted by title the .mp3 songs are Alpha, Bravo, Charlie, Delta. The screen is tall enough to
 * show every row.
 */
@Config(qualifiers = "w360dp-h800dp")
public abstract class LibraryTestBase extends AppTestBase {
    TestMediaStore store;
    String music;
    String other;
    long alphaId;
    long bravoId;
    long charlieId;
    long deltaId;

    @Before
    public void songsOnTheCard() {
        store = TestMediaStore.register();
        music = TestMediaStore.card() + "/Music";
        other = TestMediaStore.card() + "/Other";
        bravoId = store.addSong("Bravo", "Ann", "First", 200000, music + "/b.mp3");
        alphaId = store.addSong("Alpha", "Ann", "First", 180000, music + "/a.mp3");
        charlieId = store.addSong("Charlie", "Bob", "", 125500, other + "/c.MP3");
        deltaId = store.addSong("Delta", "", "Second", 60000, other + "/d.mp3");
        store.addSong("Ring", "Bob", "Tones", 1000, music + "/r.ogg");
    }

    @After
    public void closeStore() {
        store.close();
    }

    /** Starts the app, taps the home entry at this row (1 Library, 2 Downloads, 3 Folder, 4 My Love). */
    static Activity openFromHome(int row) {
        return openScreenFromHome(row).get();
    }

    static ActivityController<? extends Activity> openScreenFromHome(int row) {
        Activity_TabHost home = startAccepted();
        tap((ListView) home.findViewById(R.id.HomeListView), row);
        return startNext(home);
    }

    /** Starts the activity that the given one asked for, as the system would. */
    static ActivityController<? extends Activity> startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        try {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
            idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on the row at this position of a shown list. */
    static void tap(ListView list, int position) {
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is not shown", row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The texts shown in each row of a list, one string a row, fields joined by "|". */
    static List<String> rows(ListView list) {
        idle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join("|", shownTexts(list.getChildAt(i))));
        }
        return rows;
    }

    /**
     * The last request to play: the intent that started MusicService, or, once it runs, the
     * ACTIVITY_ACTION broadcast. Checks it asks for this song list and position.
     */
    static void assertPlays(List<String> titles, int position) {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = shadowOf(app).getNextStartedService();
        if (request != null) {
            assertEquals(MusicService.class.getName(), request.getComponent().getClassName());
        } else {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (ContextApplication.ACTIVITY_ACTION.equals(intent.getAction())
                        && intent.getIntExtra("ServiceReceiverFlag", -1) == ReceiverFlag.ServiceReceiverFlag.SRF_PLAY) {
                    request = intent;
                }
            }
            assertNotNull("nothing asked to play", request);
            shadowOf(app).clearBroadcastIntents();
        }
        assertEquals(titles, titles((SongList) request.getSerializableExtra("songList")));
        assertEquals(position, request.getIntExtra("position", -1));
    }

    static List<String> titles(SongList list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            titles.add(list.GetSong(i).getTitle());
        }
        return titles;
    }

    /** Stores a library song in the Song table as the now-playing screen's favourite button does. */
    static Song storeFavourite(String title) {
        for (Song song : GetMusicData.GetSongsData(RuntimeEnvironment.getApplication())) {
            if (song.getTitle().equals(title)) {
                song.setIsFavorite(1);
                assertTrue(ContextApplication.dbAdapter.updateSong(song));
                return song;
            }
        }
        throw new AssertionError("no song " + title);
    }
}
