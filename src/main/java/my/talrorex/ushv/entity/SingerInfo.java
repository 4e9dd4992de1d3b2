package my.talrorex.ushv.entity;

/**
 * One artist and the songs by them. The song list is never null.
 */
public class SingerInfo {
	private String		singerName;
	private int			songCount;
	private SongList	songList	= new SongList();

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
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
