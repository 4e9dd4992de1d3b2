/*
 * Stores and reads a music player's songs, playlists, playlist membership, recently played history
 * and client settings in one local SQLite database. DatabaseHelper creates the five tables the
 * first time the database is opened. DatabaseAdapter holds the open handle and wraps each table in
 * add, delete, get and update calls built on ContentValues and Cursor. A caller must call open()
 * before any other method and close() when done, since every method uses the db field that open()
 * sets. Most single-row and filtered queries move their cursor to the first row before returning
 * it.
 */
package my.talrorex.ushv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import my.talrorex.ushv.Utils.MyLog;
import my.talrorex.ushv.entity.ClientParam;
import my.talrorex.ushv.entity.PlayList;
import my.talrorex.ushv.entity.Song;

public class DatabaseAdapter {
	// 数据库全局常量定义
	public static final String KEY_SONGROWID = "SongId";
	public static final String KEY_PLAYLISTROWID = "PlayListId";
	public static final String KEY_RECENTPLAYROWID = "RecentPlaySongId";
	public static final String KEY_SONGTITLE = "Title";
	public static final String KEY_DURATION = "Duration";
	public static final String KEY_TIME = "Time";
	public static final String KEY_ARTIST = "Artist";
	public static final String KEY_ALBUM = "Album";
	public static final String KEY_FILEPATH = "FilePath";
	public static final String KEY_MEDIA_ID = "MediaID";
	public static final String KEY_ISDOWNLOAD = "IsDownload";
	public static final String KEY_ISFAVORITE = "IsFavorite";
	public static final String KEY_LYRICPATH = "LyricPath";
	public static final String KEY_PLAYLISTNAME = "Name";
	public static final String KEY_ISDEFAULT = "IsDefault";
	public static final String KEY_PLAYMODE = "PlayMode";
	public static final String KEY_ISAUTODOWNLOADLYRIC = "IsAutoDownloadLyric";
	public static final String KEY_ISAUTODOWNLOADALBUM = "IsAutoDownloadAlbum";
	public static final String KEY_LYRICFONTSIZE = "LyricFontSize";
	public static final String KEY_CLIENTROWID = "ClientParamId";

	public static final String TABLE_SONG = "Song";
	public static final String TABLE_PLAYLIST = "PlayList";
	public static final String TABLE_PLAYLIST2SONG = "PlayList2Song";
	public static final String TABLE_RECENTPLAYSONG = "RecentPlaySong";
	public static final String TABLE_CLIENTPARAM = "ClientParam";

	/**
	 * The name and version are passed to SQLiteOpenHelper, which runs onCreate when no database
	 * file exists yet and onUpgrade when the stored version is lower than this number.
	 */
	private static final String DATABASE_NAME = "dbhotmusic";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Columns written with no type have no SQLite type affinity, so each keeps whatever type
	 * ContentValues bound for it; only Title and FilePath reject null.
	 */
	private static final String TABLE_SONG_CREATE = "create table if not exists "
			+ TABLE_SONG
			+ " ("
			+ KEY_SONGROWID
			+ " integer primary key autoincrement, "
			+ KEY_SONGTITLE
			+ " text not null, "
			+ KEY_DURATION
			+ ","
			+ KEY_TIME
			+ ","
			+ KEY_ARTIST
			+ ","
			+ KEY_ALBUM
			+ ","
			+ KEY_FILEPATH
			+ " text not null,"
			+ KEY_ISDOWNLOAD
			+ ","
			+ KEY_ISFAVORITE
			+ "," + KEY_LYRICPATH + "," + KEY_MEDIA_ID + ");";

	private static final String TABLE_PLAYLIST_CREATE = "create table if not exists "
			+ TABLE_PLAYLIST
			+ " ("
			+ KEY_PLAYLISTROWID
			+ " integer primary key autoincrement, "
			+ KEY_PLAYLISTNAME
			+ " text not null," + KEY_ISDEFAULT + ");";

	/**
	 * Links playlists to songs by their row ids; with no key or unique rule, the same pair can be
	 * stored more than once.
	 */
	private static final String TABLE_PLAYLIST2SONG_CREATE = "create table if not exists "
			+ TABLE_PLAYLIST2SONG
			+ " ("
			+ KEY_PLAYLISTROWID
			+ " integer not null, "
			+ KEY_SONGROWID
			+ " integer not null);";

	/**
	 * Each insert gets a new, larger autoincrement id, so ordering by that id descending lists the
	 * latest plays first.
	 */
	private static final String TABLE_RECENTPLAYSONG_CREATE = "create table if not exists "
			+ TABLE_RECENTPLAYSONG
			+ " ("
			+ KEY_RECENTPLAYROWID
			+ " integer primary key autoincrement, "
			+ KEY_SONGROWID + " integer not null);";

	private static final String TABLE_CLIENTPARAM_CREATE = "create table if not exists "
			+ TABLE_CLIENTPARAM
			+ "("
			+ KEY_CLIENTROWID
			+ " integer primary key autoincrement,"
			+ KEY_PLAYMODE
			+ ","
			+ KEY_ISAUTODOWNLOADLYRIC
			+ ","
			+ KEY_ISAUTODOWNLOADALBUM
			+ "," + KEY_LYRICFONTSIZE + ");";

	/**
	 * Opening the database for the first time runs onCreate, which creates the five tables in
	 * order.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			MyLog.d("hotmusic", "DatabaseHelper_onCreate");
			db.execSQL(TABLE_SONG_CREATE);
			db.execSQL(TABLE_PLAYLIST_CREATE);
			db.execSQL(TABLE_PLAYLIST2SONG_CREATE);
			db.execSQL(TABLE_RECENTPLAYSONG_CREATE);
			db.execSQL(TABLE_CLIENTPARAM_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			MyLog.d("hotmusic", "DatabaseHelper_onUpgrade_oldVersion:"
					+ oldVersion + ";newVersion:" + newVersion);
			// Because every create statement uses "if not exists", running onCreate on an upgrade
			// adds only tables that are absent and leaves existing tables and their rows as they
			// are.
			onCreate(db);
		}
	}

	/**
	 * db stays null until open() runs, so calling a data method before open() throws a
	 * NullPointerException.
	 */
	public DatabaseHelper dbHelper;
	public SQLiteDatabase db;
	public Context ctx;

	public DatabaseAdapter(Context _ctx) {
		this.ctx = _ctx;
	}

	/**
	 * Each adapter opens its own helper, and close() closes that one only.
	 */
	public DatabaseAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(this.ctx);
		// getWritableDatabase creates the database file and runs onCreate when needed, so the
		// tables exist once open() returns.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// The null check lets close() run even when open() was never called.
		if (dbHelper != null)
			dbHelper.close();
	}

	/**
	 * Returns the new SongId, or -1 if the insert fails, for example when Title or FilePath is
	 * null.
	 */
	public long addSong(Song _song) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ALBUM, _song.getAlbum());
		initialValues.put(KEY_SONGTITLE, _song.getTitle());
		initialValues.put(KEY_ARTIST, _song.getArtist());
		initialValues.put(KEY_DURATION, _song.getDuration());
		initialValues.put(KEY_FILEPATH, _song.getFilePath());
		initialValues.put(KEY_ISDOWNLOAD, _song.getIsDownload());
		initialValues.put(KEY_ISFAVORITE, _song.getIsFavorite());
		initialValues.put(KEY_LYRICPATH, _song.getLyricPath());
		initialValues.put(KEY_TIME, _song.getTime());
		initialValues.put(KEY_MEDIA_ID, _song.getMediaID());
		return db.insert(TABLE_SONG, null, initialValues);
	}

	public boolean deleteSong(long _rowId) {
		// Only the Song row is removed; its rows in PlayList2Song and RecentPlaySong stay until
		// deletePlayList2Song(long) and deleteRecentPlayedSongs remove them.
		return db.delete(TABLE_SONG, KEY_SONGROWID + "=" + _rowId, null) > 0;
	}

	public boolean deleteSongByMediaID(long _mediaID) {
		return db.delete(TABLE_SONG, KEY_MEDIA_ID + "=" + _mediaID, null) > 0;
	}

	/**
	 * This cursor is returned before its first row, so a caller reads it with moveToNext; the
	 * filtered getters below return theirs already on the first row.
	 */
	public Cursor getAllSongs() {
		return db.query(TABLE_SONG, new String[] { KEY_SONGROWID, KEY_SONGTITLE, KEY_DURATION, KEY_ARTIST,
				KEY_ALBUM, KEY_FILEPATH, KEY_ISDOWNLOAD, KEY_ISFAVORITE, KEY_LYRICPATH, KEY_TIME, KEY_MEDIA_ID },
				null, null, null, null, null);
	}

	public Cursor getSong(long _rowId) throws SQLException {
		Cursor mCursor = db.query(true, TABLE_SONG, new String[] { KEY_SONGROWID, KEY_SONGTITLE, KEY_DURATION,
				KEY_ARTIST, KEY_ALBUM, KEY_FILEPATH, KEY_ISDOWNLOAD, KEY_ISFAVORITE, KEY_LYRICPATH, KEY_TIME,
				KEY_MEDIA_ID }, KEY_SONGROWID + "=" + _rowId, null, null, null, null, null);
		// With no matching row, moveToFirst returns false and the cursor has no current row, so
		// callers should check getCount before reading columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * The title is passed as a bound argument, not pasted into the SQL; String.valueOf turns a
	 * null title into the text "null", so a null search looks for that text.
	 */
	public Cursor getSong(String _songTitle) throws SQLException {
		Cursor mCursor = db.query(true, TABLE_SONG, new String[] { KEY_SONGROWID, KEY_SONGTITLE, KEY_DURATION,
				KEY_ARTIST, KEY_ALBUM, KEY_FILEPATH, KEY_ISDOWNLOAD, KEY_ISFAVORITE, KEY_LYRICPATH, KEY_TIME,
				KEY_MEDIA_ID }, KEY_SONGTITLE + "=?", new String[] { String.valueOf(_songTitle) }, null, null, null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getSongByPath(String _songPath) throws SQLException {
		Cursor mCursor = db.query(true, TABLE_SONG, new String[] { KEY_SONGROWID, KEY_SONGTITLE, KEY_DURATION,
				KEY_ARTIST, KEY_ALBUM, KEY_FILEPATH, KEY_ISDOWNLOAD, KEY_ISFAVORITE, KEY_LYRICPATH, KEY_TIME,
				KEY_MEDIA_ID }, KEY_FILEPATH + "=?", new String[] { String.valueOf(_songPath) }, null, null, null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean updateSong(Song _song) {
		// A negative row id marks a song not yet stored: it is inserted and the new id is written
		// back into the Song object. Any other id updates that row. A failed insert returns -1 and
		// an update that changes no row returns 0, and each of these gives false.
		if (_song.getRowId() < 0) {
			long songID = addSong(_song);
			if (songID > 0) {
				_song.setRowId(songID);
			} else {
				return false;
			}
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_ALBUM, _song.getAlbum());
			initialValues.put(KEY_SONGTITLE, _song.getTitle());
			initialValues.put(KEY_ARTIST, _song.getArtist());
			initialValues.put(KEY_DURATION, _song.getDuration());
			initialValues.put(KEY_FILEPATH, _song.getFilePath());
			initialValues.put(KEY_ISDOWNLOAD, _song.getIsDownload());
			initialValues.put(KEY_ISFAVORITE, _song.getIsFavorite());
			initialValues.put(KEY_LYRICPATH, _song.getLyricPath());
			initialValues.put(KEY_TIME, _song.getTime());
			initialValues.put(KEY_MEDIA_ID, _song.getMediaID());

			if (db.update(TABLE_SONG, initialValues, KEY_SONGROWID + "=" + _song.getRowId(), null) <= 0)
				return false;
		}
		return true;
	}

	public Cursor getSongIsDownload() {
		// The selection text is placed after WHERE, so the appended "order by SongId desc" sorts
		// downloaded songs newest first, e.g. ids 7, 4, 2.
		Cursor mCursor = db.query(true, TABLE_SONG, new String[] { KEY_SONGROWID, KEY_SONGTITLE, KEY_DURATION,
				KEY_ARTIST, KEY_ALBUM, KEY_FILEPATH, KEY_ISDOWNLOAD, KEY_ISFAVORITE, KEY_LYRICPATH, KEY_TIME,
				KEY_MEDIA_ID }, KEY_ISDOWNLOAD + "=1 order by " + KEY_SONGROWID + " desc", null, null, null, null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getFavoriteSongs() {
		Cursor mCursor = db.query(true, TABLE_SONG, new String[] { KEY_SONGROWID, KEY_SONGTITLE, KEY_DURATION,
				KEY_ARTIST, KEY_ALBUM, KEY_FILEPATH, KEY_ISDOWNLOAD, KEY_ISFAVORITE, KEY_LYRICPATH, KEY_TIME,
				KEY_MEDIA_ID }, KEY_ISFAVORITE + "=1", null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public long addPlayList(PlayList _playList) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PLAYLISTNAME, _playList.getName());
		initialValues.put(KEY_ISDEFAULT, _playList.getIsDefault());
		return db.insert(TABLE_PLAYLIST, null, initialValues);
	}

	public boolean deletePlayList(long _rowId) {
		return db.delete(TABLE_PLAYLIST, KEY_PLAYLISTROWID + "=" + _rowId, null) > 0;
	}

	public Cursor getAllPlayLists() {
		return db.query(TABLE_PLAYLIST, new String[] { KEY_PLAYLISTROWID, KEY_PLAYLISTNAME, KEY_ISDEFAULT }, null,
				null, null, null, null);
	}

	public Cursor getPlayList(long _rowId) throws SQLException {
		Cursor mCursor = db.query(true, TABLE_PLAYLIST, new String[] { KEY_PLAYLISTROWID, KEY_PLAYLISTNAME,
				KEY_ISDEFAULT }, KEY_PLAYLISTROWID + "=" + _rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * The boolean becomes 1 or 0 in the SQL, so this matches only rows whose IsDefault holds that
	 * number.
	 */
	public Cursor getPlayListByIsDefault(boolean _isDefault) throws SQLException {
		Cursor mCursor = db.query(true, TABLE_PLAYLIST, new String[] { KEY_PLAYLISTROWID, KEY_PLAYLISTNAME,
				KEY_ISDEFAULT }, KEY_ISDEFAULT + "=" + (_isDefault ? 1 : 0), null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getPlayList(String _playListName) throws SQLException {
		Cursor mCursor = db.query(true, TABLE_PLAYLIST, new String[] { KEY_PLAYLISTROWID, KEY_PLAYLISTNAME,
				KEY_ISDEFAULT }, KEY_PLAYLISTNAME + "=?", new String[] { String.valueOf(_playListName) }, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean updatePlayList(PlayList _playList) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PLAYLISTNAME, _playList.getName());
		initialValues.put(KEY_ISDEFAULT, _playList.getIsDefault());
		// Matches by the playlist's row id, so a PlayList that was never stored changes no row and
		// the method returns false.
		return db.update(TABLE_PLAYLIST, initialValues, KEY_PLAYLISTROWID + "=" + _playList.getRowId(), null) > 0;
	}

	/**
	 * Inserts even when the pair already exists; getPlayList2Song lets a caller test for the pair
	 * first.
	 */
	public long addPlayList2Song(long _playListRowId, long _songRowid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PLAYLISTROWID, _playListRowId);
		initialValues.put(KEY_SONGROWID, _songRowid);
		return db.insert(TABLE_PLAYLIST2SONG, null, initialValues);
	}

	public boolean deletePlayList2Song(long _playListRowId, long _songRowid) {
		return db.delete(TABLE_PLAYLIST2SONG, KEY_PLAYLISTROWID + "=" + _playListRowId + " and " + KEY_SONGROWID + "="
				+ _songRowid, null) > 0;
	}

	/**
	 * The subquery collects the song ids linked to the playlist, and distinct returns each song
	 * once even if its link was stored twice; no order is requested.
	 */
	public Cursor getSongByPlayListId(long _playListRowId) throws SQLException {
		Cursor mCursor = db.query(
				true,
				TABLE_SONG,
				new String[] { KEY_SONGROWID, KEY_SONGTITLE, KEY_DURATION, KEY_ARTIST, KEY_ALBUM, KEY_FILEPATH,
						KEY_ISDOWNLOAD, KEY_ISFAVORITE, KEY_LYRICPATH, KEY_TIME, KEY_MEDIA_ID },
				KEY_SONGROWID + " in (select " + KEY_SONGROWID + " from " + TABLE_PLAYLIST2SONG + " where "
						+ KEY_PLAYLISTROWID + "=" + _playListRowId + ")", null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getPlayList2Song(long _playListRowId, long _songRowid) {
		Cursor mCursor = db.query(true, TABLE_PLAYLIST2SONG, new String[] { KEY_PLAYLISTROWID, KEY_SONGROWID },
				KEY_PLAYLISTROWID + "=" + _playListRowId + " and " + KEY_SONGROWID + "=" + _songRowid, null, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Removes a song from every playlist at once, for use together with deleteSong.
	 */
	public boolean deletePlayList2Song(long _songRowid) {
		return db.delete(TABLE_PLAYLIST2SONG, KEY_SONGROWID + "=" + _songRowid, null) > 0;
	}

	public long addRecentlyPlayedSong(long _songRowId) {
		// Deleting the song's earlier entry first keeps one row per song and gives it a new,
		// larger id. Example: play A (id 1), then B (id 2), then A again; A's row is removed and
		// re-added as id 3, so the list reads A, B.
		db.delete(TABLE_RECENTPLAYSONG, KEY_SONGROWID + "=" + _songRowId, null);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SONGROWID, _songRowId);
		return db.insert(TABLE_RECENTPLAYSONG, null, initialValues);
	}

	public boolean ClearRecentlyPlayedSong() {
		return db.delete(TABLE_RECENTPLAYSONG, null, null) > 0;
	}

	public Cursor getRecentlyPlayedSongs(int _rowNum) throws SQLException {
		// The join drops history rows whose Song row is gone, "limit 0, n" skips none and returns
		// at most n rows, and s.* yields the Song columns in table order.
		String sql = "select s.* from " + TABLE_SONG + " as s," + TABLE_RECENTPLAYSONG + " as rps where s."
				+ KEY_SONGROWID + "=rps." + KEY_SONGROWID + " order by rps." + KEY_RECENTPLAYROWID + " desc" + " limit 0, " + _rowNum;

		Cursor mCursor = db.rawQuery(sql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean deleteRecentPlayedSongs(long _songRowId) {
		return db.delete(TABLE_RECENTPLAYSONG, KEY_SONGROWID + "=" + _songRowId, null) > 0;
	}

	/**
	 * Stores one settings row and returns its ClientParamId, or -1 if the insert fails.
	 */
	public long addClientParam(ClientParam _clientParam) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PLAYMODE, _clientParam.getPlayMode());
		initialValues.put(KEY_ISAUTODOWNLOADLYRIC, _clientParam.getIsAutoDownloadLyric());
		initialValues.put(KEY_ISAUTODOWNLOADALBUM, _clientParam.getIsAutoDownloadAlbum());
		initialValues.put(KEY_LYRICFONTSIZE, _clientParam.getLyricFontSize());
		return db.insert(TABLE_CLIENTPARAM, null, initialValues);
	}

	public boolean deleteClientParam(long _rowId) {
		return db.delete(TABLE_CLIENTPARAM, KEY_CLIENTROWID + "=" + _rowId, null) > 0;
	}

	/**
	 * Returns every settings row, before the first row, with no ordering.
	 */
	public Cursor getClientParam() {
		return db.query(TABLE_CLIENTPARAM, new String[] { KEY_CLIENTROWID, KEY_PLAYMODE, KEY_ISAUTODOWNLOADLYRIC,
				KEY_ISAUTODOWNLOADALBUM, KEY_LYRICFONTSIZE }, null, null, null, null, null);
	}

	public boolean updateClientParam(ClientParam _clientParam) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PLAYMODE, _clientParam.getPlayMode());
		initialValues.put(KEY_ISAUTODOWNLOADLYRIC, _clientParam.getIsAutoDownloadLyric());
		initialValues.put(KEY_ISAUTODOWNLOADALBUM, _clientParam.getIsAutoDownloadAlbum());
		initialValues.put(KEY_LYRICFONTSIZE, _clientParam.getLyricFontSize());
		// Updates only the row whose id matches getRowId(); a ClientParam that was never stored
		// changes nothing and the method returns false.
		return db.update(TABLE_CLIENTPARAM, initialValues, KEY_CLIENTROWID + "=" + _clientParam.getRowId(), null) > 0;
	}
}
