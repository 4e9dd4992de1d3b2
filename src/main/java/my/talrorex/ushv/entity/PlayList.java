package my.talrorex.ushv.entity;

/**
 * A row of the PlayList table.
 */
public class PlayList {
	private long	rowId	= -1;
	private String	name;
	private boolean	isDefault;

	public long getRowId() {
		return rowId;
	}

	public String getName() {
		return name;
	}

	public boolean getIsDefault() {
		return isDefault;
	}
}
