/*
 * Drives the folder screen under Robolectric, opened from row 3 of the home list. It checks the
 * folder rows, opens a folder into its song list and plays a song from it. It then checks that the
 * system Back key and the backToMain view both return to the folder list, and that a last Back
 * finishes the screen.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: folders with their counts and paths, a folder's songs, a tap plays, back returns. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest extends LibraryTestBase {
    @Test
    public void foldersShowTheirSongsWhichPlayAndBackReturns() {
        Activity_Folder screen = (Activity_Folder) openFromHome(3);
        ListView folders = (ListView) screen.findViewById(R.id.lstFolders);
        ListView songs = (ListView) screen.findViewById(R.id.lstSongs);
        // Each row reads name, song count and path. Music counts 2, so its .ogg file is not
        // counted as a song.
        assertEquals(Arrays.asList("Music|2|" + music, "Other|2|" + other), rows(folders));

        // Position 1 is Other. The folder list hides and its two songs show. Charlie's empty album
        // and Delta's empty artist add no field to their rows.
        tap(folders, 1);
        assertFalse(folders.isShown());
        assertEquals(Arrays.asList("Charlie|Bob", "Delta|Second"), rows(songs));
        tap(songs, 1);
        // The play request carries only the folder's songs, with the tapped position.
        assertPlays(Arrays.asList("Charlie", "Delta"), 1);

        // From the songs, the first Back returns to the folders without finishing the activity.
        pressBack(screen);
        assertTrue(folders.isShown());
        assertFalse(songs.isShown());
        assertFalse(screen.isFinishing());

        tap(folders, 0);
        assertEquals(Arrays.asList("Alpha|Ann|First", "Bravo|Ann|First"), rows(songs));
        // The backToMain view must act like Back here: it shows the folders and keeps the screen
        // open.
        screen.findViewById(R.id.backToMain).performClick();
        idle();
        assertTrue(folders.isShown());
        assertFalse(screen.isFinishing());

        // On the folders, Back leaves the screen.
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    static void pressBack(Activity_Folder screen) {
        View decor = screen.getWindow().getDecorView();
        // The full down-then-up pair goes through the decor view, so the activity sees one whole
        // Back press.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
