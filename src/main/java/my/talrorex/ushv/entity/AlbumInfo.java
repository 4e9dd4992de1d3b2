package my.talrorex.ushv.entity;

/**
 * One album and the songs on it. The song list is never null.
 */
public class AlbumInfo {
	private String		albumName;
	private int			songCount;
	private SongList	songList	= new SongList();

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public int getSongCount() {
		return songCount;
	}

	public void setSongCount(int songCount) {
		this.songCount = songCount;
	}

	public SongList getSongList() {
		return songList;
	}
}
