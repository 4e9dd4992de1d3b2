/*
 * Accepts file names that start with the given song name and are strictly longer than it, e.g.
 * "Song.mp3" for "Song" but not "Song" itself.
 */
package my.talrorex.ushv.download;

import java.io.File;
import java.io.FilenameFilter;

public class SongNameFilter implements FilenameFilter {
	private String mSongName;
	public SongNameFilter(String SongName){
		mSongName = SongName;
	}
	public boolean isTheSongFile(String file){
		if(mSongName.length() < file.length()){
			if(file.substring(0, mSongName.length()).equals(mSongName)){
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean accept(File dir, String filename) {
		return isTheSongFile(filename);
	}

}
