/*
 * Tests the library rules directly under Robolectric, without screens. GetMusicData reads the
 * seeded MediaStore and groups it into folders, artists and albums. BuildSongListFromCursor maps
 * Song-table columns onto Song fields. DeleteSongs removes different traces for each list type.
 * The helpers store a song with every trace and count what is left over playlist 5, the recent
 * plays and the song's own row.
 */
package my.talrorex.ushv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.talrorex.ushv.Utils.CommonInfo;
import my.talrorex.ushv.Utils.GetMusicData;
import my.talrorex.ushv.db.DatabaseAdapter;
import my.talrorex.ushv.entity.AlbumInfo;
import my.talrorex.ushv.entity.FolderInfo;
import my.talrorex.ushv.entity.FolderList;
import my.talrorex.ushv.entity.SingerInfo;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under jobs 3 to 5: GetMusicData's grouping, BuildSongListFromCursor and DeleteSongs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest extends LibraryTestBase {
    @Test
    public void getMusicDataTakesTheMp3SongsAndGroupsThemLeavingOutEmptyNames() {
        // Echo has null artist and album, and No file has no path. Both are added after the base
        // songs; Echo is expected at deltaId + 2 because Ring was added between Delta and Echo.
        store.addSong("Echo", null, null, 0, music + "/e.mp3");
        store.addSong("No file", "Ann", "First", 0, null);
        List<Song> songs = GetMusicData.GetSongsData(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<String>();
        for (Song song : songs) {
            seen.add(song.getTitle() + "|" + song.getArtist() + "|" + song.getAlbum() + "|" + song.getDuration()
                    + "|" + song.getMediaID() + "|" + song.getRowId() + "|" + song.getFilePath());
        }
        // Only .mp3 paths in any letter case are taken, sorted by title. The .ogg and the row
        // without a path are left out. The rowId is -1 because none of these songs is in the Song
        // table.
        assertEquals(Arrays.asList("Alpha|Ann|First|180000|" + alphaId + "|-1|" + music + "/a.mp3",
                "Bravo|Ann|First|200000|" + bravoId + "|-1|" + music + "/b.mp3",
                "Charlie|Bob||125500|" + charlieId + "|-1|" + other + "/c.MP3",
                "Delta||Second|60000|" + deltaId + "|-1|" + other + "/d.mp3",
                "Echo|null|null|0|" + (deltaId + 2) + "|-1|" + music + "/e.mp3"), seen);
        // GetMusicData must give the same five songs.
        assertEquals(5, GetMusicData.GetMusicData(RuntimeEnvironment.getApplication()).size());

        // The folder groups include Echo, since its path is set. Only the artist and album groups
        // leave out null or empty names.
        FolderList folders = GetMusicData.GetForderInfo();
        List<String> groups = new ArrayList<String>();
        for (int i = 0; i < folders.size(); i++) {
            FolderInfo folder = folders.GetFolderInfo(i);
            groups.add(folder.getFolderName() + "|" + folder.getFolderPath() + "|" + folder.getSongCount()
                    + titles(folder.getSongList()));
        }
        // Music lists Alpha, Bravo and Echo, so the count is 3, unlike the folder screen's seed of
        // 2.
        assertEquals(Arrays.asList("Music|" + music + "|3[Alpha, Bravo, Echo]",
                "Other|" + other + "|2[Charlie, Delta]"), groups);

        groups.clear();
        for (SingerInfo singer : GetMusicData.GetSingerData()) {
            groups.add(singer.getSingerName() + "|" + singer.getSongCount() + titles(singer.getSongList()));
        }
        // Charlie's empty album, Delta's empty artist and Echo's nulls make no group, so Bob and
        // Second each have one song.
        assertEquals(Arrays.asList("Ann|2[Alpha, Bravo]", "Bob|1[Charlie]"), groups);

        groups.clear();
        for (AlbumInfo album : GetMusicData.GetAlbumData()) {
            groups.add(album.getAlbumName() + "|" + album.getSongCount() + titles(album.getSongList()));
        }
        assertEquals(Arrays.asList("First|2[Alpha, Bravo]", "Second|1[Delta]"), groups);
    }

    @Test
    public void buildSongListFromCursorReadsEveryRowAndClosesTheCursor() {
        // The column names are the ones the Song table uses, so the mapping is checked by name.
        MatrixCursor cursor = new MatrixCursor(new String[] {"SongId", "Title", "Duration", "Artist", "Album",
                "FilePath", "IsDownload", "IsFavorite", "LyricPath", "Time", "MediaID"});
        cursor.addRow(new Object[] {7, "Alpha", 180000, "Ann", "First", "/a.mp3", 1, 0, "/a.lrc", "3:00", 41});
        cursor.addRow(new Object[] {9, "Bravo", null, null, null, "/b.mp3", 0, 1, null, null, null});
        SongList list = CommonInfo.BuildSongListFromCursor(cursor);
        assertTrue(cursor.isClosed());
        assertEquals(2, list.size());
        Song alpha = list.GetSong(0);
        assertEquals("7|Alpha|180000|Ann|First|/a.mp3|1|0|/a.lrc|3:00|41", describe(alpha));
        // A null duration or MediaID reads back as 0, and null text reads back as null. The fields
        // follow describe's order: row id, title, duration, artist, album, path, download,
        // favourite, lyric, time, media id.
        assertEquals("9|Bravo|0|null|null|/b.mp3|0|1|null|null|0", describe(list.GetSong(1)));

        // A null cursor gives an empty list. An empty cursor gives an empty list and is still
        // closed.
        assertEquals(0, CommonInfo.BuildSongListFromCursor(null).size());
        MatrixCursor empty = new MatrixCursor(new String[] {"SongId", "Title"});
        assertEquals(0, CommonInfo.BuildSongListFromCursor(empty).size());
        assertTrue(empty.isClosed());

        // A favourite read back and stored again keeps its MediaStore id.
        Song stored = storeFavourite("Bravo");
        // List type 4 is the favourites list, the same type that DeleteSongs uses below.
        Song favourite = CommonInfo.GetSongListFromDb(ContextApplication.dbAdapter, 4, -1).GetSong(0);
        assertEquals(describe(stored), describe(favourite));
        favourite.setIsFavorite(0);
        ContextApplication.dbAdapter.updateSong(favourite);
        // Clearing the mark removes the song from favourites only. Its row stays in list 1 and
        // keeps its MediaStore id.
        assertEquals(0, CommonInfo.GetSongListFromDb(ContextApplication.dbAdapter, 4, -1).size());
        assertEquals(bravoId, CommonInfo.GetSongListFromDb(ContextApplication.dbAdapter, 1, -1).GetSong(0).getMediaID());
    }

    @Test
    public void deleteSongsDoesWhatEachListTypeMeans() {
        DatabaseAdapter db = ContextApplication.dbAdapter;
        File alphaFile = new File(music + "/a.mp3");
        File bravoFile = new File(music + "/b.mp3");

        // 1, all songs: the song, its playlist links and its plays go; the file only when asked.
        Song alpha = stored(db, "Alpha", alphaFile);
        // Type 1 removes the row, the link and the play. With false, the file stays.
        assertTrue(CommonInfo.DeleteSongs(1, db, 0, alpha, false));
        assertEquals("0 links, 0 plays, 0 rows", traces(db, alpha));
        assertTrue(alphaFile.exists());
        // The song is stored again, because the first delete removed its row.
        alpha = stored(db, "Alpha", alphaFile);
        assertTrue(CommonInfo.DeleteSongs(1, db, 0, alpha, true));
        assertFalse(alphaFile.exists());

        // 3, downloaded: without the file only the downloaded mark goes; with it, everything.
        Song bravo = stored(db, "Bravo", bravoFile);
        // Type 3 without the file empties list 3, but the link, the play and the row stay.
        assertTrue(CommonInfo.DeleteSongs(3, db, 0, bravo, false));
        assertEquals(0, CommonInfo.GetSongListFromDb(db, 3, 0).size());
        assertEquals("1 links, 1 plays, 1 rows", traces(db, bravo));
        assertTrue(CommonInfo.DeleteSongs(3, db, 0, bravo, true));
        assertEquals("0 links, 0 plays, 0 rows", traces(db, bravo));
        assertFalse(bravoFile.exists());

        // 4 favourites, 5 recently played, 6 a playlist: only that mark, play or link goes.
        Song charlie = stored(db, "Charlie", new File(other + "/c.MP3"));
        // Even with the file flag true, type 4 clears only the favourite mark and type 5 only the
        // play.
        assertTrue(CommonInfo.DeleteSongs(4, db, 0, charlie, true));
        assertEquals(0, CommonInfo.GetSongListFromDb(db, 4, 0).size());
        assertTrue(CommonInfo.DeleteSongs(5, db, 0, charlie, true));
        assertEquals("1 links, 0 plays, 1 rows", traces(db, charlie));
        // Type 6 uses the playlist-id argument. Playlist 99 has no link to Charlie, so the call
        // returns false; playlist 5 has one.
        assertFalse(CommonInfo.DeleteSongs(6, db, 99, charlie, true));
        assertTrue(CommonInfo.DeleteSongs(6, db, 5, charlie, true));
        assertEquals("0 links, 0 plays, 1 rows", traces(db, charlie));
        assertTrue(new File(other + "/c.MP3").exists());

        // 2 and unknown types do nothing.
        assertFalse(CommonInfo.DeleteSongs(2, db, 0, charlie, true));
        // Type 0 is outside the known types and, like 2, returns false and changes nothing.
        assertFalse(CommonInfo.DeleteSongs(0, db, 0, charlie, true));
        assertEquals("0 links, 0 plays, 1 rows", traces(db, charlie));
    }

    @Test
    public void eachDatabaseAdapterClosesItsOwnDatabase() {
        // Two adapters over the same application; closing the first must leave the second's
        // database open.
        DatabaseAdapter first = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        DatabaseAdapter second = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        first.close();
        assertFalse(first.db.isOpen());
        assertTrue(second.db.isOpen());
        // The cursor from the second adapter is closed before the adapter itself.
        second.getAllSongs().close();
        second.close();
    }

    /** A song stored as downloaded and favourite, in playlist 5, and played once. */
    static Song stored(DatabaseAdapter db, String title, File file) {
        Song song = new Song();
        song.setTitle(title);
        song.setFilePath(file.getPath());
        song.setIsDownload(1);
        song.setIsFavorite(1);
        // After updateSong, the song's row id keys the playlist-5 link and the recent play.
        assertTrue(db.updateSong(song));
        db.addPlayList2Song(5, song.getRowId());
        db.addRecentlyPlayedSong(song.getRowId());
        return song;
    }

    static String traces(DatabaseAdapter db, Song song) {
        // The counts cover all of playlist 5 and the latest 50 plays. They only match one song
        // while the test holds just that song there.
        Cursor links = db.getSongByPlayListId(5);
        Cursor plays = db.getRecentlyPlayedSongs(50);
        Cursor rows = db.getSong(song.getRowId());
        String traces = links.getCount() + " links, " + plays.getCount() + " plays, " + rows.getCount() + " rows";
        links.close();
        plays.close();
        rows.close();
        return traces;
    }

    static String describe(Song s) {
        // Every field in one fixed order, so two songs compare with one assertEquals and null
        // fields print as null.
        return s.getRowId() + "|" + s.getTitle() + "|" + s.getDuration() + "|" + s.getArtist() + "|" + s.getAlbum()
                + "|" + s.getFilePath() + "|" + s.getIsDownload() + "|" + s.getIsFavorite() + "|" + s.getLyricPath()
                + "|" + s.getTime() + "|" + s.getMediaID();
    }
}
