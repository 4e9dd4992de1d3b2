/*
 * Reads audio rows from the external MediaStore and groups them for browsing. GetMusicData and
 * GetSongsData each clear and refill a static list with only .mp3 or .MP3 entries, as maps or as
 * Song objects, and return that shared list, so a later call changes what an earlier caller holds.
 * GetForderInfo, GetSingerData and GetAlbumData group songsData by folder, artist and album, so
 * GetSongsData must run first or they return empty results. deleteMedia removes one MediaStore row
 * by id.
 */
package my.talrorex.ushv.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.talrorex.ushv.entity.AlbumInfo;
import my.talrorex.ushv.entity.FolderInfo;
import my.talrorex.ushv.entity.FolderList;
import my.talrorex.ushv.entity.SingerInfo;
import my.talrorex.ushv.entity.Song;

/**
 * 从媒体库获取音频文件数据
 * 
 *
 */
public class GetMusicData {

	/**
	 * Shared result of GetMusicData, refilled on every call.
	 */
	static List<Map<String, Object>> musicdata = new ArrayList<Map<String, Object>>();
	/**
	 * Shared result of GetSongsData and the input to every grouping method below.
	 */
	static List<Song> songsData = new ArrayList<Song>();
	/**
	 * 获得所有音频文件
	 */
	public static List<Map<String, Object>> GetMusicData(Context c) {

		musicdata.clear();
		Map<String, Object> map;
		ContentResolver cr = c.getContentResolver();

		// A null projection returns all columns; rows come sorted by title_key.
		Cursor cursor = cr.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, // projection
				null, // selectionClause
				null, // selectionArgs
				"title_key"); // order
		// A null or empty cursor skips the loop, but the close below still runs.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				String title = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String singer = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				int time = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				String name = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
				// Takes the last four characters, e.g. "song.mp3" gives ".mp3".
				String suffix = name.substring(name.length() - 4, name.length()); // 获得后缀名
				String url = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String album = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				long albumid = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

				// 条件判断（判断获取媒体文件是否正确）
				if (url != null && (url.endsWith(".mp3") || url.endsWith(".MP3"))) {
					map = new HashMap<String, Object>();
					String folderName = "";
					String folderPath = "";
					if (url != "") {

						// Splits the path at the last slash, e.g. "/sdcard/music/pop/a.mp3" gives
						// folderPath "/sdcard/music/pop" and folderName "pop".
						int nIndex = url.lastIndexOf("/");

						folderPath = (String) url.subSequence(0, nIndex);
						folderName = folderPath.substring(folderPath
								.lastIndexOf("/") + 1);
					}

					// These map keys are the names callers read the values back by.
					map.put("ID", id); // ID
					map.put("TITLE", title); // 歌名
					map.put("SINGER", singer); // 歌手
					map.put("TIME", time); // 时长
					map.put("NAME", name); // 歌曲名称
					map.put("SUFFIX", suffix); // 歌曲文件类型
					map.put("URL", url); // 歌曲路径
					map.put("ALBUM", album); // 专辑
					map.put("ALBUMID", albumid); // 唱片ID
					map.put("DIRNAME", folderName); // 目录名字
					map.put("DIRPATH", folderPath); // 目录路径

					musicdata.add(map);
				}

				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return musicdata;
	}

	public static List<Song> GetSongsData(Context c){
		songsData.clear();
		ContentResolver cr = c.getContentResolver();

		Cursor cursor = cr.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, // projection
				null, // selectionClause
				null, // selectionArgs
				"title_key"); // order
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				String title = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String singer = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				int time = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				String url = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String album = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

				// 条件判断（判断获取媒体文件是否正确）
				if(url!=null)
				{
					if (url.endsWith(".mp3") || url.endsWith(".MP3")) {	
						Song songInfo = new Song();					
						// Row id is set to -1 rather than a database id; the MediaStore id is kept
						// in MediaID instead.
						songInfo.setRowId(-1L);
						songInfo.setTitle(title);
						songInfo.setDuration(time);
	
						songInfo.setArtist(singer);
						songInfo.setAlbum(album);
						songInfo.setFilePath(url);
						// Download and favorite flags start at 0 for every scanned song.
						songInfo.setIsDownload(0);
						songInfo.setIsFavorite(0);
						songInfo.setMediaID(id);
								
						songsData.add(songInfo);
					}
				}

				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return songsData;
	}
	/**
	 * 从获得媒体文件数据信息中得到目录信息
	 * @return
	 */
	public static FolderList GetForderInfo()
	{
		FolderList lstFolderInfo = new FolderList();
		// Works on whatever the last GetSongsData call left in songsData.
		int nCount = songsData.size();
		
		for(int i = 0; i < nCount; i++)
		{
			Song songInfo = songsData.get(i);
			int nFolderIndex = -1;
			
			String songPath = songInfo.getFilePath();			
			// Derives folder path and name the same way as GetMusicData.
			int nIndex = songPath.lastIndexOf("/");
			String folderPath = (String) songPath.subSequence(0, nIndex);
			String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
			
			// Linear search by exact folder path; folders appear in the order their first song
			// appears in songsData, which is title order.
			for(int d = 0; d < lstFolderInfo.size(); d++)
			{			   
				FolderInfo floderInfo = lstFolderInfo.GetFolderInfo(d);
				String folderPathTmp = floderInfo.getFolderPath();
				if(folderPath.equals(folderPathTmp))
				{
					nFolderIndex = d;
					break;
				}						
			}
			
			// A new folder starts with this song and a count of 1; an existing folder gets the
			// song appended and its count reset from the list size, so the count always equals the
			// number of songs added.
			if(nFolderIndex == -1)
			{
				//new folder
				FolderInfo folderInfo = new FolderInfo();
				folderInfo.setFolderName(folderName);
				folderInfo.setFolderPath(folderPath);
				folderInfo.getSongList().AddSong(songInfo);
				folderInfo.setSongCount(1);
				
				lstFolderInfo.AddFolder(folderInfo);				
			}
			else
			{
				//exist folder
				lstFolderInfo.GetFolderInfo(nFolderIndex).getSongList().AddSong(songInfo);
				int nCountNew = lstFolderInfo.GetFolderInfo(nFolderIndex).getSongList().size();
				lstFolderInfo.GetFolderInfo(nFolderIndex).setSongCount(nCountNew);
			}
		}
	
		return lstFolderInfo;
	}
	
	public static List<SingerInfo> GetSingerData()
	{
		List<SingerInfo> lstSingerInfo = new ArrayList<SingerInfo>();
		int nCount = songsData.size();
		
		for(int i = 0; i < nCount; i++)
		{
			Song songInfo = songsData.get(i);
			int nIndex = -1;
			
			String strSinger = songInfo.getArtist();
			// Songs with a null or empty artist are skipped and belong to no group.
			if(strSinger == null || strSinger.isEmpty())
				continue;
						
			for(int d = 0; d < lstSingerInfo.size(); d++)
			{			   
				SingerInfo singerInfo = lstSingerInfo.get(d);
				String singerNameTmp = singerInfo.getSingerName();
				// Artist names are matched exactly and case-sensitively, so "abc" and "ABC" form
				// two groups.
				if(strSinger.equals(singerNameTmp))
				{
					nIndex = d;
					break;
				}						
			}
			
			if(nIndex == -1)
			{
				//new singer
				SingerInfo singerInfo = new SingerInfo();
				singerInfo.setSingerName(strSinger);
				singerInfo.getSongList().AddSong(songInfo);
				singerInfo.setSongCount(1);
				
				lstSingerInfo.add(singerInfo);				
			}
			else
			{
				//exist singer
				lstSingerInfo.get(nIndex).getSongList().AddSong(songInfo);
				int nCountNew = lstSingerInfo.get(nIndex).getSongList().size();
				lstSingerInfo.get(nIndex).setSongCount(nCountNew);				
			}
		}
	
		return lstSingerInfo;
	}
	
	public static List<AlbumInfo> GetAlbumData()
	{
		List<AlbumInfo> lstAlbumInfo = new ArrayList<AlbumInfo>();
		int nCount = songsData.size();
		
		for(int i = 0; i < nCount; i++)
		{
			Song songInfo = songsData.get(i);
			int nIndex = -1;
			
			String strAlbum = songInfo.getAlbum();
			// Songs with a null or empty album are skipped; album names are then matched exactly,
			// as artists are above.
			if(strAlbum == null || strAlbum.isEmpty())
				continue;
						
			for(int d = 0; d < lstAlbumInfo.size(); d++)
			{			   
				AlbumInfo albumInfo = lstAlbumInfo.get(d);
				String albumNameTmp = albumInfo.getAlbumName();
				if(strAlbum.equals(albumNameTmp))
				{
					nIndex = d;
					break;
				}						
			}
			
			if(nIndex == -1)
			{
				//new album
				AlbumInfo albumInfo = new AlbumInfo();
				albumInfo.setAlbumName(strAlbum);
				albumInfo.getSongList().AddSong(songInfo);
				albumInfo.setSongCount(1);
				
				lstAlbumInfo.add(albumInfo);				
			}
			else
			{
				//exist album
				lstAlbumInfo.get(nIndex).getSongList().AddSong(songInfo);
				int nCountNew = lstAlbumInfo.get(nIndex).getSongList().size();
				lstAlbumInfo.get(nIndex).setSongCount(nCountNew); 				
			}
		}
	
		return lstAlbumInfo;
	}
	
	/**
	 * 从媒体库删除记录
	 */
	public static int deleteMedia(Context c, long id){
		ContentResolver resolver = c.getContentResolver();
		// The where clause matches the single row with this numeric id.
		String where = MediaStore.Audio.Media._ID + "=" + id;		
		// Returns the number of rows the resolver deleted.
		return resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, null);
	}
	
	private static Cursor getMediaCursor(Context c, long id, String[] projection){
		ContentResolver resolver = c.getContentResolver();
		Uri media =	MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;		

		String selection = android.provider.MediaStore.Audio.Media._ID;					   					
		// Restricts the query to the row with this id that is flagged as music, sorted by artist,
		// album and track.
		selection = selection + "=" + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + "!=0";  // 只查询音乐文件，不包括铃声等其他音频 		
		
		String sort = "artist_key,album_key,track";    
		return resolver.query(media, projection, selection, null, sort);
	}

}
