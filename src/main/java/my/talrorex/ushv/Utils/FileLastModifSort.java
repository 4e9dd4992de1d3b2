/*
 * Orders files by last-modified time, oldest first, returning 1, 0 or -1 from the two timestamps.
 */
package my.talrorex.ushv.Utils;

import java.io.File;
import java.util.Comparator;

class FileLastModifSort implements Comparator<File> {
	@Override
	public int compare(File arg0, File arg1) {
		if (arg0.lastModified() > arg1.lastModified()) {
			return 1;
		} else if (arg0.lastModified() == arg1.lastModified()) {
			return 0;
		} else {
			return -1;
		}
	}
}
