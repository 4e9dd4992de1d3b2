/*
 * Holds one song's data as a plain bean: each field has a getter and a setter, and none of them
 * checks or converts its value, so whatever a caller stores is handed back unchanged.
 */
package my.talrorex.ushv.entity;

import java.io.Serializable;

/**
 * One song: a row of the Song table (rowId, -1 while not stored) or a MediaStore entry (mediaID).
 * Serializable so that a SongList can travel in an Intent.
 */
public class Song implements Serializable {
	/**
	 * Fixing the ID keeps the serialized form readable after fields change; without it Java
	 * derives an ID from the class's shape, and a Song written before a change would fail to
	 * deserialize after it.
	 */
	private static final long	serialVersionUID	= 1L;

	private long	rowId	= -1;
	private String	title;
	private int		duration;
	private String	filePath;
	private String	artist;
	private String	album;
	private int		isDownload;
	private int		isFavorite;
	private String	lyricPath;
	/**
	 * Text, kept apart from the numeric duration; nothing here converts one into the other.
	 */
	private String	time;
	/**
	 * Stays 0 until setMediaID is called, independent of rowId, which starts at -1.
	 */
	private long	mediaID;
	private int		offset;

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public int getIsDownload() {
		return isDownload;
	}

	public void setIsDownload(int isDownload) {
		this.isDownload = isDownload;
	}

	public int getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}

	public String getLyricPath() {
		return lyricPath;
	}

	public void setLyricPath(String lyricPath) {
		this.lyricPath = lyricPath;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getMediaID() {
		return mediaID;
	}

	public void setMediaID(long mediaID) {
		this.mediaID = mediaID;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
