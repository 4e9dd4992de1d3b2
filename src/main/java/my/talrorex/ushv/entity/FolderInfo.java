package my.talrorex.ushv.entity;

/**
 * One folder, its path, and the songs in it. The song list is never null.
 */
public class FolderInfo {
	private String		folderName;
	private int			songCount;
	private SongList	songList	= new SongList();

	private String		folderPath;

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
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
