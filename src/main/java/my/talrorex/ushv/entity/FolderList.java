/*
 * Serializable wrapper around a Vector of FolderInfo that adds guarded access. GetFolderInfo
 * returns null for any index outside 0..size-1, and set silently ignores positions at or past the
 * end.
 */
package my.talrorex.ushv.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class FolderList implements Serializable {

	private static final long	serialVersionUID	= 1L;
	private List<FolderInfo>	lstFolder;

	public FolderList() {
		lstFolder = new Vector<FolderInfo>();
	}

	public List<FolderInfo> getLstFolder() {
		return lstFolder;
	}

	public void setLstFolder(List<FolderInfo> lstFolder) {
		this.lstFolder = lstFolder;
	}

	public void AddFolder(FolderInfo item) {
		this.lstFolder.add(item);
	}

	/**
	 * Example: with 3 folders, indexes 0 to 2 return items, while 3 or -1 return null.
	 */
	public FolderInfo GetFolderInfo(int location) {
		if (this.lstFolder.size() <= location || location < 0) {
			return null;
		}
		return lstFolder.get(location);
	}

	public void set(int position, FolderInfo item) {
		if (this.lstFolder.size() > position) {
			lstFolder.set(position, item);
		}
	}

	public int size() {
		return this.lstFolder.size();
	}

	/**
	 * Unlike get and set, this passes the position straight to the list with no range check.
	 */
	public void remove(int position) {
		this.lstFolder.remove(position);
	}

	public void clear() {
		this.lstFolder.clear();
	}
}
