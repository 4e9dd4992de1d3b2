/*
 * Turns rows of the music database into SongList objects and applies deletions for each kind of
 * list. GetSongListFromDb picks a DatabaseAdapter query by a numeric list type and hands the
 * cursor to BuildSongListFromCursor, which copies each row's named columns into a Song.
 * DeleteSongs uses the same type codes to decide what removing a song means: deleting its record
 * (and optionally its file), clearing a flag, or dropping one playlist link. GetPlayModeImage maps
 * a play mode constant to its drawable.
 */
package my.talrorex.ushv.Utils;

import android.database.Cursor;

import java.io.File;

import my.talrorex.ushv.R;
import my.talrorex.ushv.db.DatabaseAdapter;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.entity.SongList;
import my.talrorex.ushv.musicPlay.PlayMode;

/**
 * 创建公共信息类
 *
 */
public class CommonInfo {
	/**
	 * 从数据库里获取歌曲列表数据	
	 */
	public static SongList GetSongListFromDb(DatabaseAdapter dbAdapter,int playlistType, int playlistId){		
		Cursor cursor = null;
		// Type codes 1 to 6 each choose a query, and types 2 and 6 both select by playlistId; any
		// other code leaves the cursor null, which yields an empty list.
		switch (playlistType) {
		case 1:
			cursor = dbAdapter.getAllSongs();
			break;
		case 2:
			cursor = dbAdapter.getSongByPlayListId(playlistId);
			break;
		case 3:
			cursor = dbAdapter.getSongIsDownload();
			break;
		case 4:
			cursor = dbAdapter.getFavoriteSongs();
			break;
		case 5:
			// Passes 50 to the recently-played query.
			cursor = dbAdapter.getRecentlyPlayedSongs(50);
			break;
		case 6:	
			cursor = dbAdapter.getSongByPlayListId(playlistId);
			break;	
		default:
			break;
		}
		
		return BuildSongListFromCursor(cursor);
	}
	
	public static SongList BuildSongListFromCursor(Cursor cursor){
		SongList list= new SongList();	
		try {
			if (cursor != null) {
				// Rows are read by counting up to getCount() rather than by the return value of
				// moveToNext.
				cursor.moveToFirst();				
				int fileNum = cursor.getCount();				
				MyLog.d("hotmusic","seach filelist fileNum= "+fileNum);								
								
				// Column indexes are looked up once by name before the loop; if a read throws, the
				// empty catch below swallows it and the songs added so far are returned.
				int colRowIdIndex = cursor.getColumnIndex("SongId");
				int colNameIndex = cursor.getColumnIndex("Title");
				int colDurationIndex = cursor.getColumnIndex("Duration");
				int colPathIndex = cursor.getColumnIndex("FilePath");
				int colArtistIndex = cursor.getColumnIndex("Artist");
				int colAlbumIndex = cursor.getColumnIndex("Album");
				int colIsDownloadIndex = cursor.getColumnIndex("IsDownload");
				int colIsFavoriteIndex = cursor.getColumnIndex("IsFavorite");
				int colTimeIndex = cursor.getColumnIndex("Time");				
				int colLyricPathIndex = cursor.getColumnIndex("LyricPath");
				int colMediaIdIndex = cursor.getColumnIndex("MediaID");
				
				int counter = 0;
				while (counter < fileNum) {
					Song song = new Song();					
					song.setRowId(cursor.getLong(colRowIdIndex));
					song.setTitle(cursor.getString(colNameIndex));
					int duration = cursor.getInt(colDurationIndex);
					song.setDuration(duration);

					song.setFilePath(cursor.getString(colPathIndex));
					song.setArtist(cursor.getString(colArtistIndex));
					song.setAlbum(cursor.getString(colAlbumIndex));
					song.setIsDownload(cursor.getInt(colIsDownloadIndex));
					song.setIsFavorite(cursor.getInt(colIsFavoriteIndex));
					song.setTime(cursor.getString(colTimeIndex));	
					song.setLyricPath(cursor.getString(colLyricPathIndex));
					song.setMediaID(cursor.getLong(colMediaIdIndex));
					list.AddSong(song);
					cursor.moveToNext();
					counter++;					
				}
				// The cursor is closed here, so callers must not use it after this call.
				cursor.close();
			}
		} catch (Exception e) {							
			
		}
		
		return list;		
	}
	
	public static int GetPlayModeImage(int mPlayMode){
		// Starts with the ordered-play image, which is also the result for any mode not listed
		// below.
		int id =R.drawable.mode_order;
		switch (mPlayMode) {
		case PlayMode.PM_SINGLE_LOOP:
			id = R.drawable.mode_single_loop;
			break;
		case PlayMode.PM_LIST_LOOP:
			id = R.drawable.mode_list_loop;
			break;	
		case PlayMode.PM_RANDOM:
			id = R.drawable.mode_random;
			break;
		default:
			break;
		}
		return id;
	}
	
	/**
	 * The result is the outcome of the database call made in the chosen branch; an unknown list
	 * type returns false.
	 */
	public static boolean DeleteSongs(int mPlayListType, DatabaseAdapter dbAdapter,int mPlayListId, Song song, boolean mIsDeleteLocalFile) {
		boolean result = false;
		switch (mPlayListType) {
		// For the all-songs list the playlist links and recent-played rows are removed before the
		// song row itself, and the file goes too when mIsDeleteLocalFile is set.
		case 1:
			dbAdapter.deletePlayList2Song(song.getRowId());
			dbAdapter.deleteRecentPlayedSongs(song.getRowId());
			result = dbAdapter.deleteSong(song.getRowId());
			if(mIsDeleteLocalFile){
				File file = new File(song.getFilePath());
				if (file.exists()) {
					file.delete();							
				}
			}
			break;
	    // For the downloaded list, deleting the file removes the song completely as in type 1;
	    // otherwise only IsDownload is cleared and the song stays in the library.
	    case 3:
	    	if(mIsDeleteLocalFile){
	    		dbAdapter.deletePlayList2Song(song.getRowId());
				dbAdapter.deleteRecentPlayedSongs(song.getRowId());
				result = dbAdapter.deleteSong(song.getRowId());
				File file = new File(song.getFilePath());
				if (file.exists()) {
					file.delete();							
				}
	    	}
	    	else {
	    		song.setIsDownload(0);
				result = dbAdapter.updateSong(song);
	    	}
			
			break;
	   // Favorites: the song stays in the library and only its favorite flag is cleared.
	   case 4:
		   song.setIsFavorite(0);
		   result = dbAdapter.updateSong(song);		   
		   break;
	   case 5:
		   // Recently played: only the history row is removed.
		   result = dbAdapter.deleteRecentPlayedSongs(song.getRowId());
		   break;
	   case 6:
		   Cursor cursor = dbAdapter.getPlayList2Song(mPlayListId, song.getRowId());
		   if(cursor != null){
			   cursor.close();
		   }
		   // Playlist: only the link between this playlist and the song is removed.
		   result = dbAdapter.deletePlayList2Song(mPlayListId,song.getRowId());
		   break;
	   default:
			break;
		}
		
		return result;
	}	
}
