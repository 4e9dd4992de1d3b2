/*
 * Serializable wrapper around a Vector of Song with guarded access. GetSong returns null for an
 * index outside 0..size-1, and set and remove do nothing for positions at or past the end.
 */
package my.talrorex.ushv.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class SongList implements Serializable {
	private static final long	serialVersionUID	= -9190674316766800353L;

	private List<Song>			lstSong;

	public SongList() {
		lstSong = new Vector<Song>();
	}

	public List<Song> getLstSong() {
		return lstSong;
	}

	/**
	 * After this call, the bounds checks and size apply to the caller's list instead of the
	 * original Vector.
	 */
	public void setLstSong(List<Song> lstSong) {
		this.lstSong = lstSong;
	}

	public void AddSong(Song item) {
		this.lstSong.add(item);
	}

	public Song GetSong(int location) {
		if (this.lstSong.size() <= location || location < 0) {
			return null;
		}
		return lstSong.get(location);
	}

	public void set(int position, Song item) {
		if (this.lstSong.size() > position) {
			lstSong.set(position, item);
		}
	}

	public int size() {
		return this.lstSong.size();
	}

	public void remove(int position) {
		if (this.lstSong.size() > position) {
			this.lstSong.remove(position);
		}
	}

	public void clear() {
		this.lstSong.clear();
	}
}
