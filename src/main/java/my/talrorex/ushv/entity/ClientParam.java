/*
 * Plain mutable holder for client playback and display settings, with no logic beyond getters and
 * setters. A new instance starts with ordered play mode, both automatic downloads switched on and
 * a lyric font size of 22.
 */
package my.talrorex.ushv.entity;

import my.talrorex.ushv.musicPlay.PlayMode;

public class ClientParam {
	private long	rowId;
	// 播放方式

	private int		playMode			= PlayMode.PM_ORDER;
	/**
	 * These flags are ints, not booleans, and the setters store any int without checking that it
	 * is 0 or 1.
	 */
	private int		isAutoDownloadLyric	= 1;				// 是否自动下载歌词。1是。0否。
	private int		isAutoDownloadAlbum	= 1;				// 是否自动下载专辑图片。1是。0否。
	private int		lyricFontSize		= 22;

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public int getPlayMode() {
		return playMode;
	}

	public void setPlayMode(int playMode) {
		this.playMode = playMode;
	}

	public int getIsAutoDownloadLyric() {
		return isAutoDownloadLyric;
	}

	public void setIsAutoDownloadLyric(int isAutoDownloadLyric) {
		this.isAutoDownloadLyric = isAutoDownloadLyric;
	}

	public int getIsAutoDownloadAlbum() {
		return isAutoDownloadAlbum;
	}

	public void setIsAutoDownloadAlbum(int isAutoDownloadAlbum) {
		this.isAutoDownloadAlbum = isAutoDownloadAlbum;
	}

	public int getLyricFontSize() {
		return lyricFontSize;
	}

	public void setLyricFontSize(int lyricFontSize) {
		this.lyricFontSize = lyricFontSize;
	}
}
