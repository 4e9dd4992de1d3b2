package my.talrorex.ushv.entity;

/**
 * One cell of the grid menu: a title and an image.
 */
public class MusicListItem {
	private String	title;
	private int		imageResId;

	public String getTitle() {
		return title;
	}

	public int getImageResId() {
		return imageResId;
	}
}
