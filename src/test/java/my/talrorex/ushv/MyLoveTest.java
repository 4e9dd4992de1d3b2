/*
 * Checks the favourites screen against the database. Three songs are stored as favourites, then
 * Delta is unmarked through the database adapter. The screen opened from home must list only the
 * two still marked, in order, and tapping a row must play them.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import java.util.Arrays;

import my.talrorex.ushv.entity.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the favourites stored in the database are listed, and a tap plays them. */
@RunWith(RobolectricTestRunner.class)
public class MyLoveTest extends LibraryTestBase {
    @Test
    public void favouritesAreListedAndPlay() {
        storeFavourite("Bravo");
        storeFavourite("Charlie");
        Song stored = storeFavourite("Delta");
        // The flag is cleared after storing, so Delta must be missing from the rows below; this
        // shows the screen reads the current flag rather than what was first stored.
        stored.setIsFavorite(0);
        ContextApplication.dbAdapter.updateSong(stored);

        ActivityController<? extends Activity> screen = openScreenFromHome(4);
        ListView list = (ListView) screen.get().findViewById(R.id.lstViewMyLove);
        assertEquals(Arrays.asList("Bravo|Ann|First", "Charlie|Bob"), rows(list));
        tap(list, 1);
        assertPlays(Arrays.asList("Bravo", "Charlie"), 1);

    }
}
