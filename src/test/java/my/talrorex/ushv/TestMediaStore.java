/*
 * Stands in for the device's audio catalogue with a ContentProvider whose rows live in an
 * in-memory SQLite table. A test calls register, which has Robolectric create the provider under
 * the media authority, so the app's ContentResolver calls for that authority reach it. addSong
 * fills rows and writes matching files, and has checks whether a row is still there. close
 * releases the database at the end of the test. query, delete, insert and update each check the
 * URI, then pass selection, arguments and sort order straight to the single audio table.
 */
package my.talrorex.ushv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore as a test supplies it: a ContentProvider for authority {@code media}
 * whose audio table is a real SQLite table, so the app's queries (projection, selection, sort
 * order) and deletes run as SQL against real rows.
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a new, empty provider for authority "media" and returns it. */
    public static TestMediaStore register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        return Robolectric.buildContentProvider(TestMediaStore.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        // A null factory and no path give an in-memory database, so each registered provider
        // starts empty.
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so a projection naming any other column makes the query throw.
        // IS_MUSIC defaults to 1, so every added row counts as music.
        db.execSQL("create table audio (" + MediaStore.Audio.Media._ID + " integer primary key autoincrement, "
                + MediaStore.Audio.Media.TITLE + " text, title_key text, "
                + MediaStore.Audio.Media.ARTIST + " text, " + MediaStore.Audio.Media.ALBUM + " text, "
                + MediaStore.Audio.Media.ALBUM_ID + " integer, " + MediaStore.Audio.Media.DURATION + " integer, "
                + MediaStore.Audio.Media.DISPLAY_NAME + " text, " + MediaStore.Audio.Media.DATA + " text, "
                + MediaStore.Audio.Media.IS_MUSIC + " integer default 1)");
        return true;
    }

    /** The card's root, as the app sees it. */
    public static File card() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Adds a song row; with a path under the card, a real file of a few bytes is written there.
     * Returns the row's _id.
     */
    public long addSong(String title, String artist, String album, int durationMs, String path) {
        if (path != null) {
            writeFile(new File(path));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        // Keeps a lower-cased title, for example "Alpha" becomes "alpha", so that sorting by
        // title_key ignores case.
        values.put("title_key", title == null ? null : title.toLowerCase());
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // Songs with the same album name get the same id, so both "First" songs share one album. A
        // null album gets 0.
        values.put(MediaStore.Audio.Media.ALBUM_ID, album == null ? 0 : Math.abs(album.hashCode()));
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // This is the file's name without its folder, for example ".../Other/c.MP3" gives "c.MP3".
        // The title is used when there is no path.
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, path == null ? title : new File(path).getName());
        values.put(MediaStore.Audio.Media.DATA, path);
        return db.insert("audio", null, values);
    }

    public void close() {
        db.close();
    }

    public boolean has(long id) {
        Cursor c = db.rawQuery("select 1 from audio where _id=" + id, null);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    static void writeFile(File file) {
        // Creates the folders on the way, for example Music under the card root.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
            out.close();
        } catch (IOException e) {
            // Wrapped so that addSong can write files without declaring IOException.
            throw new RuntimeException(e);
        }
    }

    private static void checkUri(Uri uri) {
        // This is a prefix test, so any URI under the external audio URI passes. Anything after
        // the prefix, such as a row id, is not applied; only the selection filters rows.
        if (!uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // The returned URI is the given one with the new _id appended.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        return db.update("audio", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
