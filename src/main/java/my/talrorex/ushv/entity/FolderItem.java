/*
 * Plain holder for one folder entry in a list: a selection flag, an image resource id, a display
 * name and a full path, with no logic beyond getters and setters.
 */
package my.talrorex.ushv.entity;

public class FolderItem {
	/**
	 * A Boolean object rather than a boolean, so it stays null until setIsSelected is called.
	 */
	private Boolean isSelected;
	private int		imageResId;
	private String	folderName;
	private String folderFullPath;

	public int getImageResId() {
		return imageResId;
	}

	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderPath) {
		this.folderName = folderPath;
	}

	

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getFolderFullPath() {
		return folderFullPath;
	}

	public void setFolderFullPath(String folderFullPath) {
		this.folderFullPath = folderFullPath;
	}

}
