/*
 * Drives the library screen from home row 1 across its three tabs. All Songs opens a Play / Delete
 * From List / Delete From SD Card dialog per row. Its deletes are checked against the list shown,
 * the MediaStore fake, the Song table and the file on the card, and against the Artists tab
 * afterwards. Artists and Albums open a dialog listing that group's songs, and a tap there plays
 * the group's list.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: the library's All Songs, Artists and Albums tabs, and what a tap on them does. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest extends LibraryTestBase {
    /**
     * The four .mp3 titles in the order All Songs shows them; the .ogg is left out.
     */
    static final List<String> ALL = Arrays.asList("Alpha", "Bravo", "Charlie", "Delta");

    @Test
    public void allSongsPlayAndDelete() {
        // Bravo and Charlie are put in the Song table first, so their deletes can be checked there
        // too.
        storeFavourite("Bravo");
        storeFavourite("Charlie");
        Activity_LocalTab library = (Activity_LocalTab) openFromHome(1);
        ListView songs = (ListView) library.findViewById(R.id.lstViewAllSongs);
        assertEquals(Arrays.asList("Alpha|Ann|First", "Bravo|Ann|First", "Charlie|Bob",
                "Delta|Second"), rows(songs));

        tap(songs, 1);
        AlertDialog action = ShadowAlertDialog.getLatestAlertDialog();
        // A row tap opens this action dialog instead of playing.
        assertEquals(Arrays.asList("Play", "Delete From List", "Delete From SD Card"), rows(action.getListView()));
        tap(action.getListView(), 0);
        assertPlays(ALL, 1);

        // Delete From List: Bravo, the song playing, leaves the list, MediaStore and the database;
        // its file stays, and the queue goes on with the next song.
        tap(songs, 1);
        tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        // The queue now lacks Bravo, and its position 1 points at Charlie, the song after Bravo.
        assertPlays(Arrays.asList("Alpha", "Charlie", "Delta"), 1);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), titlesShown(songs));
        assertFalse(store.has(bravoId));
        assertEquals(0, songsStoredAt(music + "/b.mp3"));
        assertTrue(new File(music + "/b.mp3").exists());

        // Delete From SD Card: Charlie goes from all of them, and so does its file.
        tap(songs, 1);
        tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), 2);
        assertEquals(Arrays.asList("Alpha", "Delta"), titlesShown(songs));
        assertFalse(store.has(charlieId));
        assertEquals(0, songsStoredAt(other + "/c.MP3"));
        assertFalse(new File(other + "/c.MP3").exists());
        // Alpha survives both deletes.
        assertTrue(store.has(alphaId));

        // The rows left still stand for their songs, and the other tabs no longer show the deleted ones.
        tap(songs, 1);
        tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        assertPlays(Arrays.asList("Alpha", "Delta"), 1);
        ListView artists = openTab(library, 1, R.id.lstViewSinger);
        // Only Ann stays, with Alpha alone. Bob's only song, Charlie, is gone.
        assertEquals(Arrays.asList("Ann|1"), rows(artists));
    }

    @Test
    public void artistsAndAlbumsGroupTheSongsAndPlayTheirList() {
        Activity_LocalTab library = (Activity_LocalTab) openFromHome(1);

        ListView artists = openTab(library, 1, R.id.lstViewSinger);
        assertEquals(Arrays.asList("Ann|2", "Bob|1"), rows(artists));
        tap(artists, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        ListView songs = (ListView) dialog.findViewById(R.id.listViewPlayingQueue);
        // The dialog numbers its songs from 1 before the title.
        assertEquals(Arrays.asList("1|Alpha", "2|Bravo"), rows(songs));
        tap(songs, 1);
        // A tap closes the dialog and plays the artist's songs at the tapped position.
        assertFalse(dialog.isShowing());
        assertPlays(Arrays.asList("Alpha", "Bravo"), 1);

        ListView albums = openTab(library, 2, R.id.lstViewAlbum);
        assertEquals(Arrays.asList("First|2", "Second|1"), rows(albums));
        tap(albums, 1);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Second", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        songs = (ListView) dialog.findViewById(R.id.listViewPlayingQueue);
        assertEquals(Arrays.asList("1|Delta"), rows(songs));
        tap(songs, 0);
        assertPlays(Arrays.asList("Delta"), 0);
    }

    static ListView openTab(Activity_LocalTab library, int index, int listId) {
        // Tabs are clicked by index: 1 is Artists and 2 is Albums. The list is looked up after
        // idle, once the tab's content is shown.
        TabWidget tabs = (TabWidget) library.findViewById(android.R.id.tabs);
        tabs.getChildTabViewAt(index).performClick();
        idle();
        return (ListView) library.findViewById(listId);
    }

    static List<String> titlesShown(ListView songs) {
        List<String> titles = new java.util.ArrayList<String>();
        for (String row : rows(songs)) {
            // The title is each row's first "|"-joined field.
            titles.add(row.split("\\|")[0]);
        }
        return titles;
    }

    /**
     * Counts the Song-table rows stored at this exact path.
     */
    static int songsStoredAt(String path) {
        Cursor cursor = ContextApplication.dbAdapter.getSongByPath(path);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
